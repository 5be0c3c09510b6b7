package jp.co.cyberagent.base;

/**
 * Links the user to a Google account; with onlyCheck it only checks that it could.
 */
class GoogleMigrationCreateHandler extends AmebaMigrationCreateHandler {

	GoogleMigrationCreateHandler(final ParrotBase parrot, final String uuid, final boolean onlyCheck) {
		super(parrot, "google", uuid, onlyCheck);
	}
}
