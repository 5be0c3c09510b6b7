package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

/**
 * An error of Parrot's own, reported like a server's.
 */
public class ParrotException extends ApiException {

	public ParrotException(int status, String code, String host) {
		super(status, code, host);
	}
}
