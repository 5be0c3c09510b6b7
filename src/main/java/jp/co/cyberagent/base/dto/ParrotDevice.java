/*
 * A device id and token. isValid requires both to be non-empty, so null or "" in either fails.
 */
package jp.co.cyberagent.base.dto;

import android.text.TextUtils;

/**
 * A device registered with Parrot.
 */
public class ParrotDevice extends Loggable implements Validatable {
	public String id;

	public String token;

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(token);
	}
}
