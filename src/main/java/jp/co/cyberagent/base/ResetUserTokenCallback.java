/*
 * Bridges a token reset to the deprecated string callback. An error goes straight to the callback.
 * Otherwise UserTokenResetHandler checks the reply and saves it through
 * ParrotBase.onResetUserToken, and the saved token's string is passed on. An invalid reply or a
 * failed save rejects the chain that done hands to the callback.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;

/**
 * Keeps the reset user token and hands its string to the deprecated callback.
 */
class ResetUserTokenCallback implements Callback<ParrotUserTokenValidatable, ApiException> {

	final ParrotBase parrot;
	final Callback<String, ApiException> callback;

	ResetUserTokenCallback(final ParrotBase parrot, final Callback<String, ApiException> callback) {
		this.parrot = parrot;
		this.callback = callback;
	}

	@Override
	public void onResult(final ParrotUserTokenValidatable reply, final ApiException error) {
		if (error != null) {
			Plugin.callback(callback, Either.<String, ApiException>left(error));
			return;
		}
		new UserTokenResetHandler(parrot).saveToken(reply).then(new Filter<ParrotUserToken, String>() {
			@Override
			public String filter(final ParrotUserToken userToken) {
				return userToken.token;
			}
		}).done(callback);
	}
}
