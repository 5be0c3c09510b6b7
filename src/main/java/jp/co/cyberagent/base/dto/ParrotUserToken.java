package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

/**
 * A user's token, and the user's id.
 */
public class ParrotUserToken extends Loggable implements Validatable {
	public String token;

	public String uid;

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(token);
	}
}
