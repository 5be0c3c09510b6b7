/*
 * Turns a token check result into the user token. A valid result resolves with ParrotBase's static
 * current user token, read when mapResult runs rather than when the check was made. An invalid one
 * rejects with ApiException 408 "api.expired" from "localhost", which isClientError counts as a
 * client error.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * A valid check gives the current user token; an invalid one rejects with 408 "api.expired".
 */
class TokenResultMapper implements AsyncFilter<ParrotTokenResult, ParrotUserToken, ApiException> {

	final ParrotBase parrot;

	TokenResultMapper(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotUserToken, ApiException> filter(final ParrotTokenResult result) {
		return mapResult(result);
	}

	public Async<ParrotUserToken, ApiException> mapResult(final ParrotTokenResult result) {
		if (result.isValid) {
			return Async.resolve(ParrotBase.mUserToken);
		}
		return Async.reject(new ApiException(408, "api.expired", "localhost"));
	}
}
