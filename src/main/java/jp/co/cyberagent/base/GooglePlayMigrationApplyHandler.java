package jp.co.cyberagent.base;

/**
 * Keeps the user token of the user that a migration took over.
 */
class GooglePlayMigrationApplyHandler extends UserTokenResetHandler {

	GooglePlayMigrationApplyHandler(final ParrotBase parrot) {
		super(parrot);
	}
}
