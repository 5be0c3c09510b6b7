/*
 * Final step of a start that registered the device. filter receives the registration outcome and
 * turns it into the start's Async: it rejects with the registration's ApiException, or resolves
 * with no value. The device itself is not used here.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.dto.ParrotDevice;

/**
 * Ends a start that registered the device: done, or the registration's error.
 */
class OnDeviceRegistered implements BiFilter<ParrotDevice, ApiException, Async<Void, AsyncException>> {

	final ParrotBase parrot;

	/**
	 * context and base are accepted but not kept.
	 */
	OnDeviceRegistered(final ParrotBase parrot, final Context context, final Base base) {
		this.parrot = parrot;
	}

	@Override
	public Async<Void, AsyncException> filter(final ParrotDevice device, final ApiException error) {
		return complete(error);
	}

	public Async<Void, AsyncException> complete(final ApiException error) {
		if (error != null) {
			return Async.<Void, AsyncException>reject(error);
		}
		return Async.resolveVoid();
	}
}
