/*
 * Stores device and user-token records as encrypted JSON strings in app-internal files. The device
 * record is also mirrored to a fixed directory on external storage when that storage is writable
 * and the write permission is held. onCreate must run before any other call, since it sets the
 * context and environment that every key and path depends on. Keys get an "stg_" prefix in the
 * staging environment, and user-token keys are also prefixed with the namespace. The migrate
 * methods read records left under older file names or in keychain files and re-save them through
 * the current save methods; for the older file names, they then delete the old file.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class FilePersister implements ParrotPersister {

	private final static String TAG = FilePersister.class.getSimpleName();

	/**
	 * Joined before user-token keys as "<namespace>_", and appended after "user_token" when
	 * searching legacy keychain files.
	 */
	private final String namespace;

	Context context;

	/**
	 * Null until onCreate runs; read by withStagingPrefix and, directly, by KeychainFileFilter.
	 */
	Base.Environment environment;

	FilePersister(final String namespace) {
		this.namespace = namespace;
	}

	@Override
	public void onCreate(final Context context, final Base base) {
		this.context = context;
		environment = base.getEnvironment();
	}

	@Override
	public void saveDevice(final ParrotDevice device) throws IOException {

		final String key = getDeviceKey();
		final String value = Util.encrypt(JsonUtil.toJson(device));

		// The external copy needs both a writable volume and the permission, and a failure there
		// is only logged; an IOException from the internal write below is not caught and reaches
		// the caller.
		if (Util.isExternalStorageWritable() && Util.isWriteExternalStoragePermission(context)) {
			try {
				writeParrotFile(key, value);
			} catch (IOException error) {
				// 外部への書き込みに失敗しても内部には保存する
				BLog.d(TAG, "write external error.");
			}
		}

		Util.writeToInternal(context, key, value);
	}

	/**
	 * Same encoding and key as saveDevice but leaves the external copy untouched;
	 * migrateDeviceFromOldParrot uses it when an external device record already exists.
	 */
	@Override
	public void saveDeviceToInternal(final ParrotDevice device) throws IOException {

		final String key = getDeviceKey();
		final String value = Util.encrypt(JsonUtil.toJson(device));

		Util.writeToInternal(context, key, value);
	}

	@Override
	public void saveUserToken(final ParrotUserToken token) throws IOException {
		final String key = getUserTokenKey();
		final String value = Util.encrypt(JsonUtil.toJson(token));

		Util.writeToInternal(context, key, value);
	}

	@Override
	public ParrotDevice loadExternalDevice() throws IOException {

		ParrotDevice device = null;

		final String key = getDeviceKey();
		// Unlike saveDevice, no permission check is made before reading. Returns null when storage
		// is not writable or decodeDevice yields nothing.
		if (Util.isExternalStorageWritable()) {
			final String value = readParrotFile(key);
			device = decodeDevice(value);
		}

		return device;
	}

	@Override
	public ParrotDevice loadInternalDevice() throws IOException {

		final String key = getDeviceKey();
		final String value = Util.readFromInternal(context, key);

		return decodeDevice(value);
	}

	@Override
	public ParrotUserToken loadUserToken() throws IOException {

		ParrotUserToken token = null;

		final String key = getUserTokenKey();
		// The raw value is decrypted before the emptiness test, so an empty decrypted value gives
		// null, and a JSON parse failure is logged and also gives null rather than throwing.
		final String value = Util.decrypt(Util.readFromInternal(context, key));

		if (!TextUtils.isEmpty(value)) {
			try {
				token = JsonUtil.toObject(value, ParrotUserToken.class);
			} catch (IOException error) {
				BLog.w(TAG, error);
			}
		}

		return token;
	}

	@Override
	public ParrotUserToken migrateTokenFromOldVersion() throws IOException {

		ParrotUserToken token = null;

		// Old token file name, e.g. namespace "ns" in staging gives "stg_ns_user_token.json".
		final String key = withStagingPrefix(namespacedKey("user_token.json"));
		final File file = context.getFileStreamPath(key);

		// 昔の保存方法が無いのでマイグレーションしない
		if (!file.exists()) {
			return null;
		}

		// The old file is read with a target type and is not passed through Util.decrypt, unlike
		// records in the current format.
		token = Util.readFromInternal(context, key, ParrotUserToken.class);
		// 方法は昔だがデータがあるのでマイグレーションする
		if (token != null) {
			saveUserToken(token);
		}
		// 方法に関わらず、データがあったので昔のゴミは削除する
		file.delete();

		return token;
	}

	@Override
	public ParrotDevice migrateDeviceFromOldVersion() throws IOException {

		ParrotDevice device = null;

		String path;
		// Which location is checked depends on the storage state at call time: the external parrot
		// directory when writable, otherwise the internal files directory.
		if (Util.isExternalStorageWritable()) {
			path = getParrotDirectory();
		} else {
			path = context.getFilesDir().getAbsolutePath();
		}

		final String key = withStagingPrefix("device.json");
		final File file = new File(path, key);

		// 昔の保存方法が無いのでマイグレーションしない
		if (!file.exists()) {
			return null;
		}

		device = Util.readFromFile(file, ParrotDevice.class);
		// 方法は昔だがデータがあるのでマイグレーションする
		if (device != null) {
			// saveDevice writes the record in the current format before the old file is deleted
			// below.
			saveDevice(device);
		}
		// 方法に関わらず、データがあったので昔のゴミは削除する
		file.delete();

		return device;
	}

	@Override
	public ParrotUserToken migrateTokenFromOldParrot(final ParrotDevice device) throws IOException {

		ParrotUserToken token = null;

		// The device id is one of the inputs to LegacyCipher.decrypt, so without a device nothing
		// is read and null is returned.
		if (device != null) {
			final File userTokenFile = findKeychainFile("user_token" + namespace);
			if (userTokenFile != null) {
				final byte[] data = Util.readRawFromFile(userTokenFile);
				if (data != null) {
					try {
						final String tokenValue = LegacyCipher.decrypt(LegacyCipher.getDefaultKey(), device.id, data);
						token = new ParrotUserToken();
						token.token = tokenValue;
						saveUserToken(token);
					} catch (LegacyCipher.CipherException error) {
						BLog.w(TAG, error);
					}
				}
			}
		}

		return token;
	}

	@Override
	public ParrotDevice migrateDeviceFromOldParrot() throws IOException {
		ParrotDevice device = null;
		// Both the id file and the token file must exist; the id is read as text and is used to
		// decrypt the raw token bytes.
		File deviceIdFile = findKeychainFile("device_id");
		if (deviceIdFile != null) {
			File deviceTokenFile = findKeychainFile("device_token");
			if (deviceTokenFile != null) {
				String deviceId = Util.readFromFile(deviceIdFile);
				byte[] data = Util.readRawFromFile(deviceTokenFile);
				if (deviceId != null && data != null) {
					String deviceToken = null;
					try {
						deviceToken = LegacyCipher.decrypt(LegacyCipher.getDefaultKey(), deviceId, data);
					} catch (LegacyCipher.CipherException error) {
						BLog.w(TAG, error);
					}
					if (deviceToken != null) {
						device = new ParrotDevice();
						device.id = deviceId;
						device.token = deviceToken;

						// If an external device record already exists it is kept and only the
						// internal copy is written; otherwise saveDevice writes both.
						ParrotDevice savedDevice = loadExternalDevice();
						if (savedDevice == null) {
							saveDevice(device);
						} else {
							saveDeviceToInternal(device);
						}
					}
				}
			}
		}
		return device;
	}


	/**
	 * The external keychain directory is searched first; the internal app_root/keychain directory
	 * is tried only when nothing matched there.
	 */
	private File findKeychainFile(final String matching) {

		final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/AmebaNativeCore/keychain/";
		File result = findFileMatching(externalPath, matching);

		if (result == null) {
			final String internalPath = context.getFilesDir().getAbsolutePath() + "/app_root/keychain/";
			result = findFileMatching(internalPath, matching);
		}

		return result;
	}

	/**
	 * Returns the first entry the filter accepts, or null when listFiles returns null (directory
	 * missing or unreadable) or finds no match; with several matches, as staging patterns allow,
	 * the winner depends on listFiles order.
	 */
	private File findFileMatching(final String parentPath, final String matching) {
		final File parent = new File(parentPath);
		final File[] children = parent.listFiles(new KeychainFileFilter(this, matching));

		File result = null;
		if (children != null) {
			if (children.length > 0) {
				result = children[0];
			}
		}

		return result;
	}

	/**
	 * Copies the stored string as is, without decrypting or parsing, and returns true only when a
	 * non-empty external value was written internally.
	 */
	@Override
	public boolean copyFromExternalToInternal() throws IOException {
		String key = getDeviceKey();
		if (Util.isExternalStorageWritable()) {
			String value = readParrotFile(key);
			if (!TextUtils.isEmpty(value)) {
				Util.writeToInternal(context, key, value);
				return true;
			}
		}
		return false;
	}

	private static String getParrotDirectory() {
		final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String sub = "/Android/data/jp.co.cyberagent.base/files/.parrot/";

		return root + sub;
	}

	private static boolean writeParrotFile(final String key, final String value) throws IOException {
		final String path = getParrotDirectory();
		final File file = new File(path, key);

		// The && short-circuits, so the file is written only when makeDirectory reports success.
		return Util.makeDirectory(path) && Util.writeToFile(file, value);
	}

	private static String readParrotFile(final String key) throws IOException {
		final String path = getParrotDirectory();
		final File file = new File(path, key);

		return Util.readFromFile(file);
	}

	private String getDeviceKey() {

		// "di", or "stg_di" in staging; unlike the user-token key it carries no namespace.
		return withStagingPrefix("di");
	}

	/**
	 * E.g. namespace "ns" gives "ns_ut", or "stg_ns_ut" in staging.
	 */
	private String getUserTokenKey() {
		return withStagingPrefix(namespacedKey("ut"));
	}

	private String withStagingPrefix(final String key) {

		final StringBuilder builder = new StringBuilder();

		// If onCreate has not run, environment is null and no prefix is added.
		if (Base.Environment.STAGING == environment) {
			builder.append("stg_");
		}

		builder.append(key);

		return builder.toString();
	}


	private String namespacedKey(final String key) {
		return new StringBuilder(namespace).append("_").append(key).toString();
	}

	private ParrotDevice decodeDevice(final String encryptedValue) {

		ParrotDevice device = null;

		// Decrypts first; an empty result and a JSON parse error both give null, the latter after
		// logging.
		final String decryptedValue = Util.decrypt(encryptedValue);

		if (!TextUtils.isEmpty(decryptedValue)) {
			try {
				device = JsonUtil.toObject(decryptedValue, ParrotDevice.class);
			} catch (IOException error) {
				BLog.w(TAG, error);
			}
		}

		return device;
	}

}
