/*
 * Chain step that keeps the user token from a Parrot reply. An invalid reply rejects with
 * ParrotException 500 "api.token.invalid" and nothing is saved. A valid one is passed to save,
 * whose IOException becomes ApiException 500 "io.exception"; otherwise the reply's user resolves.
 * Subclasses override only save to route the token to another ParrotBase handler, so the check and
 * the error mapping stay shared.
 */
package jp.co.cyberagent.base;

import java.io.IOException;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;

/**
 * Keeps the user token of Parrot's reply; a reply without a valid user rejects.
 */
class UserTokenCreateHandler implements AsyncFilter<ParrotUserTokenValidatable, ParrotUserToken, ApiException> {

	final ParrotBase parrot;

	UserTokenCreateHandler(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotUserToken, ApiException> filter(final ParrotUserTokenValidatable reply) {
		return saveToken(reply);
	}

	public Async<ParrotUserToken, ApiException> saveToken(final ParrotUserTokenValidatable reply) {
		if (!reply.isValid()) {
			return Async.reject(new ParrotException(500, "api.token.invalid", "localhost"));
		}
		try {
			save(reply.user);
		} catch (IOException e) {
			return Async.reject(new ApiException(500, "io.exception", "localhost", e));
		}
		return Async.resolve(reply.user);
	}

	void save(final ParrotUserToken userToken) throws IOException {
		parrot.onCreateUserToken(userToken);
	}
}
