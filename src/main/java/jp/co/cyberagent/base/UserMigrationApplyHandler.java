package jp.co.cyberagent.base;

/**
 * Keeps the user token of the user that a migration took over.
 */
class UserMigrationApplyHandler extends UserTokenResetHandler {

	UserMigrationApplyHandler(final ParrotBase parrot) {
		super(parrot);
	}
}
