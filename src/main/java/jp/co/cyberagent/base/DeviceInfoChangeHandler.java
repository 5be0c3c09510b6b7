package jp.co.cyberagent.base;

import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Sends the changed device info once the user token is known to be fresh.
 */
class DeviceInfoChangeHandler implements Consumer<ParrotUserToken> {

	final ParrotBase parrot;
	final DeviceInfo deviceInfo;

	DeviceInfoChangeHandler(final ParrotBase parrot, final DeviceInfo deviceInfo) {
		this.parrot = parrot;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public void consume(final ParrotUserToken userToken) {
		parrot.updateDevice(deviceInfo);
	}
}
