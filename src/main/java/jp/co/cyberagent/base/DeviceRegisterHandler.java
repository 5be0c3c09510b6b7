/*
 * Acts as the Async step after Parrot registers the device. It rejects with a ParrotException when
 * the device in the reply is not valid, passes a valid device to parrot.onRegisterDevice, and then
 * resolves with that same device.
 */
package jp.co.cyberagent.base;

import java.io.IOException;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.dto.ParrotDevice;

/**
 * Keeps the device Parrot registered; a reply without one rejects.
 */
class DeviceRegisterHandler implements AsyncFilter<ParrotDevice, ParrotDevice, ApiException> {

	final ParrotBase parrot;

	DeviceRegisterHandler(final ParrotBase parrot) {
		this.parrot = parrot;
	}

	@Override
	public Async<ParrotDevice, ApiException> filter(final ParrotDevice device) {
		return saveDevice(device);
	}

	public Async<ParrotDevice, ApiException> saveDevice(final ParrotDevice device) {
		// Validity is checked first, so an invalid device never reaches onRegisterDevice.
		if (!device.isValid()) {
			return Async.reject(new ParrotException(500, "api.device.invalid", "localhost"));
		}
		try {
			parrot.onRegisterDevice(device);
		} catch (IOException e) {
			// Both local failures report status 500 and host "localhost"; an IOException from
			// onRegisterDevice is wrapped under the code "io.exception".
			return Async.reject(new ApiException(500, "io.exception", "localhost", e));
		}
		return Async.resolve(device);
	}
}
