/*
 * A snapshot of the OS version, model and OS name, compared field by field with a stored copy to
 * tell whether the device changed.
 */
package jp.co.cyberagent.base;

import android.os.Build;

/**
 * The OS version and model that Parrot last heard of.
 */
class DeviceInfo {
	String version;
	String name;
	String osName;

	static DeviceInfo current() {
		final DeviceInfo info = new DeviceInfo();
		info.version = Build.VERSION.RELEASE;
		info.name = Build.MODEL;
		info.osName = "Android";
		return info;
	}

	boolean isSameAs(DeviceInfo other) {
		return equal(version, other.version) && equal(name, other.name) && equal(osName, other.osName);
	}

	private static boolean equal(String a, String b) {
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}
}
