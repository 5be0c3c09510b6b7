package jp.co.cyberagent.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Keeps the DeviceInfo last sent to Parrot in SharedPreferences.
 */
class DeviceInfoStore {
	private static final String PREFERENCES = "jp.co.cyberagent.base.device_info";
	private static final String KEY = "device_info";

	private static DeviceInfoStore sInstance;

	private final Context mContext;
	private final SharedPreferences mPreferences;
	private DeviceInfo mDeviceInfo;

	private DeviceInfoStore(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * One store for the application context of this process.
	 */
	static synchronized DeviceInfoStore of(Context context) {
		final Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new DeviceInfoStore(application);
		}
		return sInstance;
	}

	void load() {
		try {
			mDeviceInfo = JsonUtil.toObject(mPreferences.getString(KEY, null), DeviceInfo.class);
		} catch (IOException e) {
			mDeviceInfo = null;
		}
	}

	/**
	 * True once this SDK has stored device info, so old Parrot's data was taken over before.
	 */
	boolean isMigrated() {
		return mPreferences.contains(KEY);
	}

	DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	void setDeviceInfo(DeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
		mPreferences.edit().putString(KEY, JsonUtil.toJson(deviceInfo)).apply();
	}
}
