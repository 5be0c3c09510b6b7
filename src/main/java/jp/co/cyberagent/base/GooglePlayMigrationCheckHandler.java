/*
 * Serves as an Async step that takes the user token and sends it to Parrot through parrot.mApi,
 * with the app id, device and auth code, to check the Google Play account. It resolves with no
 * value or rejects with an ApiException.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Checks that a Google Play account is the user's, or free to link.
 */
class GooglePlayMigrationCheckHandler implements AsyncFilter<ParrotUserToken, Void, ApiException> {

	final ParrotBase parrot;
	final String authCode;

	GooglePlayMigrationCheckHandler(final ParrotBase parrot, final String authCode) {
		this.parrot = parrot;
		this.authCode = authCode;
	}

	@Override
	public Async<Void, ApiException> filter(final ParrotUserToken userToken) {
		return check(userToken);
	}

	public Async<Void, ApiException> check(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.checkGooglePlayMigration(parrot.getAppId(), parrot.getDevice(), userToken.token, authCode));
	}
}
