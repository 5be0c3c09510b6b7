/*
 * Settles a token request's outcome into an Async. A non-null result resolves as is, a status of
 * 408 resolves with new ParrotTokenResult(false), and any other error is rejected.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.dto.ParrotTokenResult;

class ParrotTokenFilter implements BiFilter<ParrotTokenResult, ApiException, Async<ParrotTokenResult, ApiException>> {

	final ParrotBase parrot;

	ParrotTokenFilter(ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotTokenResult, ApiException> filter(final ParrotTokenResult result, final ApiException error) {
		return resolveToken(result, error);
	}


	public Async<ParrotTokenResult, ApiException> resolveToken(final ParrotTokenResult result
		, final ApiException error) {

		// The result is tested first, so error is consulted only when result is null.
		if (result != null) {
			return Async.resolve(result);
		} else if (error.getStatus() == 408) {
			return Async.resolve(new ParrotTokenResult(false));
		} else {
			return Async.reject(error);
		}
	}

}
