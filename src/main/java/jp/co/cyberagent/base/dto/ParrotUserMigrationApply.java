/*
 * User token, client log, and a token nested in migration. The constructor creates the user
 * object.
 */
package jp.co.cyberagent.base.dto;

public class ParrotUserMigrationApply extends ParrotUserTokenValidatable {
	public ParrotLog log;

	public Migration migration = new Migration();

	public ParrotUserMigrationApply() {
		user = new ParrotUserToken();
	}

	public static class Migration {
		public String token;
	}
}
