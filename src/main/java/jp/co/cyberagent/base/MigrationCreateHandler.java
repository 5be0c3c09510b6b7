/*
 * Serves as an Async step that takes the current user token and calls parrot.mApi.createMigration
 * with the app id and device. It resolves with the ParrotMigrationCreateResponse or rejects with
 * an ApiException.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Asks Parrot for a key that takes the user over to another device.
 */
class MigrationCreateHandler implements AsyncFilter<ParrotUserToken, ParrotMigrationCreateResponse, ApiException> {

	final ParrotBase parrot;

	MigrationCreateHandler(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotMigrationCreateResponse, ApiException> filter(final ParrotUserToken userToken) {
		return createMigration(userToken);
	}

	public Async<ParrotMigrationCreateResponse, ApiException> createMigration(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.createMigration(parrot.getAppId(), parrot.getDevice(), userToken.token));
	}
}
