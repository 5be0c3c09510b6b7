/*
 * Serves as an Async step that sends the migration key, together with the app id, device and
 * current user token, to parrot.mApi.applyMigration. It resolves with the
 * ParrotUserTokenValidatable from the reply or rejects with an ApiException.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;

/**
 * Applies a migration key: Parrot answers with the user that the key belongs to.
 */
class MigrationApplyRequest implements AsyncFilter<ParrotUserToken, ParrotUserTokenValidatable, ApiException> {

	final ParrotBase parrot;
	final String key;

	MigrationApplyRequest(final ParrotBase parrot, final String key) {
		this.parrot = parrot;
		this.key = key;
	}

	@Override
	public Async<ParrotUserTokenValidatable, ApiException> filter(final ParrotUserToken userToken) {
		return applyMigration(userToken);
	}

	public Async<ParrotUserTokenValidatable, ApiException> applyMigration(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.applyMigration(parrot.getAppId(), parrot.getDevice(), userToken.token, key));
	}
}
