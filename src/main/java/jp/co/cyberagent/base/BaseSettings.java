package jp.co.cyberagent.base;

import jp.co.cyberagent.base.plugin.ParrotInterface;

/**
 * Values of this device and its user that the plugins put into their logs.
 */
public class BaseSettings {

	private final Base mBase;

	String mAdvertisingId;

	String mUserAgent;

	/**
	 * Set by a DekaGraph login; this SDK has none, so it stays null.
	 */
	String mLoginDekaUserId;

	BaseSettings(Base base) {
		mBase = base;
	}

	public String getParrotDeviceId() {
		final ParrotInterface parrot = mBase.getPlugin(ParrotInterface.class);
		return parrot == null ? null : parrot.getDeviceId();
	}

	public String getLoginDekaUserId() {
		return mLoginDekaUserId;
	}
}
