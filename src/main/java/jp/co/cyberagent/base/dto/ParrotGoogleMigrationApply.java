/*
 * Client log plus a migration object holding the google string; migration starts non-null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotGoogleMigrationApply extends Loggable {
	public ParrotLog log;

	public Migration migration = new Migration();

	public static class Migration {
		public String google;
	}
}
