package jp.co.cyberagent.base.dto;

/**
 * Whether the user token is still the user's.
 */
public class ParrotTokenResult extends Loggable {
	public boolean isValid;

	public ParrotTokenResult(boolean isValid) {
		this.isValid = isValid;
	}
}
