package jp.co.cyberagent.base.dto;

/**
 * The key that takes the user over to another device.
 */
public class ParrotMigrationCreateResponse extends Loggable {
	public String key;
}
