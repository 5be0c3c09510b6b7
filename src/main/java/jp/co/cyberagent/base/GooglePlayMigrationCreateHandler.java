package jp.co.cyberagent.base;

/**
 * Links the user to a Google Play account; with onlyCheck it only checks that it could.
 */
class GooglePlayMigrationCreateHandler extends AmebaMigrationCreateHandler {

	GooglePlayMigrationCreateHandler(final ParrotBase parrot, final String authCode, final boolean onlyCheck) {
		super(parrot, "google_play", authCode, onlyCheck);
	}
}
