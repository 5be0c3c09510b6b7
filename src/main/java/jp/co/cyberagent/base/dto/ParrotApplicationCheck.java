/*
 * A ParrotUserTokenValidatable whose constructor creates an empty user token.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationCheck extends ParrotUserTokenValidatable {

	public ParrotApplicationCheck() {
		user = new ParrotUserToken();
	}
}
