/*
 * Chain step that takes the current user token and builds the createUserMigration call with
 * ParrotBase's app id, device and the token string. ApiAsync.when wraps the call, so its reply or
 * ApiException becomes this step's outcome. The token must be non-null, since its field is read
 * directly.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Asks Parrot for the user's id and a migration token (the deprecated migration).
 */
class UserMigrationCreateHandler implements AsyncFilter<ParrotUserToken, ParrotUserMigrationCreateResponse, ApiException> {

	final ParrotBase parrot;

	UserMigrationCreateHandler(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotUserMigrationCreateResponse, ApiException> filter(final ParrotUserToken userToken) {
		return createUserMigration(userToken);
	}

	public Async<ParrotUserMigrationCreateResponse, ApiException> createUserMigration(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.createUserMigration(parrot.getAppId(), parrot.getDevice(), userToken.token));
	}
}
