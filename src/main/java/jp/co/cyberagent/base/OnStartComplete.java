package jp.co.cyberagent.base;

import android.content.Context;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.util.BLog;

/**
 * Ends a start that refreshed the device info: done even when that failed, which is only logged.
 */
class OnStartComplete implements BiFilter<Void, ApiException, Async<Void, AsyncException>> {

	final ParrotBase parrot;

	OnStartComplete(final ParrotBase parrot, final Context context, final Base base) {
		this.parrot = parrot;
	}

	@Override
	public Async<Void, AsyncException> filter(final Void result, final ApiException error) {
		return complete(error);
	}

	public Async<Void, AsyncException> complete(final ApiException error) {
		if (error != null) {
			BLog.d(ParrotBase.TAG, error);
		}
		return Async.resolveVoid();
	}
}
