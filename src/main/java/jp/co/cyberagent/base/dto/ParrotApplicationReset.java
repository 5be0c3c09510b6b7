/*
 * A ParrotUserTokenValidatable whose constructor creates an empty user token.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationReset extends ParrotUserTokenValidatable {

	public ParrotApplicationReset() {
		user = new ParrotUserToken();
	}
}
