package jp.co.cyberagent.base;

import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;

/**
 * Parrot's reply to a token check: valid when it carries the user.
 */
class TokenCheckResultMapper implements Filter<ParrotUserTokenValidatable, ParrotTokenResult> {

	final ParrotBase parrot;

	TokenCheckResultMapper(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public ParrotTokenResult filter(final ParrotUserTokenValidatable reply) {
		return new ParrotTokenResult(reply.isValid());
	}
}
