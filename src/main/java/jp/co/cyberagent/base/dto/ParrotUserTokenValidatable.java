/*
 * Wraps an API result holding a user token and reports it valid only when that token is present
 * and valid itself. It also offers filters that extract the token or its string.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.async.Filter;

public class ParrotUserTokenValidatable extends Loggable implements Validatable {
	public ParrotUserToken user;

	@Override
	public boolean isValid() {
		return this.user != null && this.user.isValid();
	}

	/**
	 * Apiのリターン結果をユーザートークンに変換する
	 * @param <T>
	 * @return
	 */
	public static <T extends ParrotUserTokenValidatable> Filter<T, ParrotUserToken> toToken() {
		return new Filter<T, ParrotUserToken>() {
			@Override
			public ParrotUserToken filter(T validatable) {
				return validatable.user;
			}
		};
	}

	/**
	 * Apiのリターン結果をユーザートークンの文字列に変換する
	 * @param <T>
	 * @return
	 */
	public static <T extends ParrotUserTokenValidatable> Filter<T, String> toTokenString() {
		return new Filter<T, String>() {
			@Override
			public String filter(T validatable) {
				// Expects user to be set, as it is in results that passed isValid.
				return validatable.user.token;
			}
		};
	}
}
