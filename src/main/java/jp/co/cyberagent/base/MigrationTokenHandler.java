package jp.co.cyberagent.base;

/**
 * Keeps the user token of the user that a migration took over.
 */
class MigrationTokenHandler extends UserTokenResetHandler {

	MigrationTokenHandler(final ParrotBase parrot) {
		super(parrot);
	}
}
