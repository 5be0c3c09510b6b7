package jp.co.cyberagent.base.dto;

/**
 * The user's id and the token that takes the user over to another device.
 */
public class ParrotUserMigrationCreateResponse extends Loggable {
	public String uid;

	public String token;
}
