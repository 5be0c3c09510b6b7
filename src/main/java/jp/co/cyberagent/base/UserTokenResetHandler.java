package jp.co.cyberagent.base;

import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Keeps the user token that replaced the old one.
 */
class UserTokenResetHandler extends UserTokenCreateHandler {

	UserTokenResetHandler(final ParrotBase parrot) {
		super(parrot);
	}

	@Override
	void save(final ParrotUserToken userToken) throws IOException {
		parrot.onResetUserToken(userToken);
	}
}
