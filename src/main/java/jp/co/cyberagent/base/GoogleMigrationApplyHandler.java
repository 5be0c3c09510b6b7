package jp.co.cyberagent.base;

/**
 * Keeps the user token of the user that a migration took over.
 */
class GoogleMigrationApplyHandler extends UserTokenResetHandler {

	GoogleMigrationApplyHandler(final ParrotBase parrot) {
		super(parrot);
	}
}
