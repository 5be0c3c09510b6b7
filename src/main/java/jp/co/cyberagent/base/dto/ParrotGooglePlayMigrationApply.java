/*
 * Client log plus an auth code nested as migration.googlePlay.authCode. Both nested objects start
 * non-null, so only the code and log need setting.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGooglePlayMigrationApply extends Loggable {
	public ParrotLog log;

	public Migration migration = new Migration();

	public static class Migration {
		public GooglePlay googlePlay = new GooglePlay();
	}

	public static class GooglePlay {
		public String authCode;
	}
}
