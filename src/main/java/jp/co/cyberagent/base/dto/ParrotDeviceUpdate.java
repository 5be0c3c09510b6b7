/*
 * Pairs a user token with the device shape ParrotDeviceRegister uses; both start non-null.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceUpdate extends Loggable {
	public ParrotUserToken user = new ParrotUserToken();

	public ParrotDeviceRegister.Device device = new ParrotDeviceRegister.Device();
}
