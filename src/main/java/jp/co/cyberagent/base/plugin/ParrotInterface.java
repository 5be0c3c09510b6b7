package jp.co.cyberagent.base.plugin;

/**
 * What other plugins read of the Parrot plugin.
 */
public interface ParrotInterface {
	String getAppId();

	String getDeviceId();
}
