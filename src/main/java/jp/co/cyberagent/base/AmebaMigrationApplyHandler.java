package jp.co.cyberagent.base;

/**
 * Keeps the user token of the user that a migration took over.
 */
class AmebaMigrationApplyHandler extends UserTokenResetHandler {

	AmebaMigrationApplyHandler(final ParrotBase parrot) {
		super(parrot);
	}
}
