/*
 * Serves as an Async step that takes the user token and asks Parrot, through parrot.mApi with the
 * app id, device and auth code, to unlink the Google Play account. When onlyCheck is true, the
 * same request carries that flag. The step resolves with no value or rejects with an ApiException.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Unlinks the user's Google Play account; with onlyCheck it only checks that it could.
 */
class GooglePlayMigrationRemoveHandler implements AsyncFilter<ParrotUserToken, Void, ApiException> {

	final ParrotBase parrot;
	final String authCode;
	final boolean onlyCheck;

	GooglePlayMigrationRemoveHandler(final ParrotBase parrot, final String authCode, final boolean onlyCheck) {
		this.parrot = parrot;
		this.authCode = authCode;
		this.onlyCheck = onlyCheck;
	}

	@Override
	public Async<Void, ApiException> filter(final ParrotUserToken userToken) {
		return remove(userToken);
	}

	public Async<Void, ApiException> remove(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.removeGooglePlayMigration(parrot.getAppId(), parrot.getDevice(), userToken.token, authCode, onlyCheck));
	}
}
