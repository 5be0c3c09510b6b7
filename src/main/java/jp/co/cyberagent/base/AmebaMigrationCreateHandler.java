/*
 * Serves as one step of an Async chain: it takes the user token and asks Parrot, through
 * parrot.mApi with the app id and device, to link the user to an account of the given kind and id.
 * The three-argument constructor fixes the kind as "ameba", while subclasses pass "google" or
 * "google_play". The step resolves with no value or rejects with an ApiException.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Links the user to an Ameba account; with onlyCheck it only checks that it could.
 */
class AmebaMigrationCreateHandler implements AsyncFilter<ParrotUserToken, Void, ApiException> {

	final ParrotBase parrot;
	final String kind;
	final String id;
	final boolean onlyCheck;

	AmebaMigrationCreateHandler(final ParrotBase parrot, final String appId, final boolean onlyCheck) {
		this(parrot, "ameba", appId, onlyCheck);
	}

	AmebaMigrationCreateHandler(final ParrotBase parrot, final String kind, final String id, final boolean onlyCheck) {
		this.parrot = parrot;
		this.kind = kind;
		this.id = id;
		this.onlyCheck = onlyCheck;
	}

	@Override
	public Async<Void, ApiException> filter(final ParrotUserToken userToken) {
		return createLink(userToken);
	}

	public Async<Void, ApiException> createLink(final ParrotUserToken userToken) {
		return ApiAsync.when(parrot.mApi.createLink(parrot.getAppId(), parrot.getDevice(), userToken.token, kind, id, onlyCheck));
	}
}
