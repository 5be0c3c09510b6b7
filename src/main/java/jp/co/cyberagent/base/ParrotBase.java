/*
 * Keeps this app's Parrot device registration and user token, loading them through a persister and
 * sending requests through ParrotApi. onStart must run first. It gives the persister the context,
 * reads the advertising id and loads the device and then the token into static fields. It then
 * either registers the device or, when the stored device info differs and a token exists, verifies
 * the token and sends a device update. The public token and migration methods first check for a
 * device, and for a token where needed, and reject locally with a 401 ParrotException if one is
 * missing. Most migration create, check and remove calls run after getFreshUserToken.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiEndpoint;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotApplicationCheck;
import jp.co.cyberagent.base.dto.ParrotApplicationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationReset;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotDeviceRegister;
import jp.co.cyberagent.base.dto.ParrotDeviceUpdate;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotLog;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.plugin.ParrotInterface;
import jp.co.cyberagent.base.util.BLog;

/**
 * 登録情報の保持やParrotの認証処理を行います。
 */
public class ParrotBase extends Plugin implements ParrotInterface {

	static final String TAG = ParrotBase.class.getSimpleName();

	/**
	 * Static, so every instance shares it. It stays null until onStart or putDeviceOnMemory loads
	 * it, is replaced by onRegisterDevice and is cleared by purgeDeviceFromMemory.
	 */
	private static ParrotDevice mDevice;

	/**
	 * Static and package-visible. A null value means no token exists, which is what
	 * isUserTokenCreated tests through getUserToken.
	 */
	static ParrotUserToken mUserToken;

	/**
	 * Endpoint for every request; setApi can swap it.
	 */
	ParrotApi mApi;

	private ParrotPersister mPersister;

	/**
	 * Sent with every API call and passed to FilePersister when no persister is given.
	 */
	private final String mAppId;

	/**
	 * Set from Base in onStart and sent only in the createUserToken log, so it is null if that
	 * runs before onStart.
	 */
	private String mAdId;

	/**
	 * When true, and DeviceInfoStore does not report a finished migration, loadDevice and
	 * loadUserToken try old Parrot data before their usual sources.
	 */
	private final boolean mEnabledOldParrotMigration;

	protected ParrotBase(String appId, ParrotPersister persister, boolean enabledOldParrotMigration) {
		mAppId = appId;
		mApi = new ParrotApi();
		mPersister = persister;
		mEnabledOldParrotMigration = enabledOldParrotMigration;
		// A null persister falls back to a FilePersister keyed by the app id.
		if (mPersister == null) {
			mPersister = new FilePersister(appId);
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@NonNull
	public static ParrotBase create(@NonNull String appId) {
		// Passes a null persister, so the constructor picks FilePersister.
		return create(appId, null, false);
	}

	@SuppressWarnings("UnusedDeclaration")
	@NonNull
	public static ParrotBase create(@NonNull String appId, @NonNull boolean enabledOldParrotMigration) {
		return create(appId, null, enabledOldParrotMigration);
	}

	/**
	 * Package-private overload that lets a custom persister be injected.
	 */
	@SuppressWarnings("ResourceType")
	@NonNull
	static ParrotBase create(@NonNull String appId, ParrotPersister persister, @NonNull boolean enabledOldParrotMigration) {
		return new ParrotBase(appId, persister, enabledOldParrotMigration);
	}

	@NonNull
	public static ParrotBase to() {
		// Returns the instance registered with Base rather than making a new one.
		return Plugin.getPlugin(ParrotBase.class);
	}

	@NonNull
	@Override
	protected Async<Void, AsyncException> onStart(final Context context, final Base base) {
		// Runs before loading so the persister has the context and Base when loadDevice and
		// loadUserToken read from it.
		mPersister.onCreate(context, base);
		mAdId = base.getAdvertisingId();
		try {
			// The device must load before the token, because loadUserToken passes mDevice to
			// migrateTokenFromOldParrot.
			mDevice = loadDevice();
			mUserToken = loadUserToken();
		} catch (IOException ioException) {
			// An IO failure while loading rejects startup with a local 500 ApiException.
			return Async.reject(new ApiException(500, "io.exception", "localhost", ioException));
		}
		final DeviceInfoStore deviceInfoStore = DeviceInfoStore.of(getContext());
		// Loaded here so the store is populated before isChangedDeviceInfo reads it.
		deviceInfoStore.load();
		if (!isDeviceRegistered()) {
			// An unregistered device is registered and OnDeviceRegistered continues startup; the
			// device-info check below is skipped on this path.
			return registerDevice().then(new OnDeviceRegistered(this, context, base));
		}
		final DeviceInfo deviceInfo = DeviceInfo.current();
		// Both must hold: for example, no stored info and an existing token leads to token
		// verification and an update. With no token, nothing is sent and the stored info stays as
		// it was.
		if (isChangedDeviceInfo(deviceInfo) && isUserTokenCreated()) {
			return getFreshUserToken()
					.then(new DeviceInfoChangeHandler(this, deviceInfo))
					.then(new OnStartComplete(this, context, base));
		}
		// Nothing to do, so startup resolves at once.
		return Async.resolveVoid();
	}

	@Override
	public String getAppId() {
		return mAppId;
	}

	void onRegisterDevice(final ParrotDevice device) throws IOException {
		// Memory is updated before saving, so if the save throws, the new device is still used for
		// this session.
		mDevice = device;
		mPersister.saveDevice(device);
	}

	void onCreateUserToken(final ParrotUserToken userToken) throws IOException {
		mUserToken = userToken;
		mPersister.saveUserToken(userToken);
	}

	/**
	 * Same steps as onCreateUserToken.
	 */
	void onResetUserToken(final ParrotUserToken userToken) throws IOException {
		mUserToken = userToken;
		mPersister.saveUserToken(userToken);
	}

	/**
	 * Tries sources in order, and the first non-null device wins: old Parrot migration (if
	 * enabled), internal storage, external storage (copied to internal), then migration from an
	 * older version. A null result makes isDeviceRegistered false, so onStart registers.
	 */
	protected ParrotDevice loadDevice() throws IOException {
		ParrotDevice device = null;
		if (mEnabledOldParrotMigration && !DeviceInfoStore.of(getContext()).isMigrated()) {
			try {
				device = mPersister.migrateDeviceFromOldParrot();
			} catch (IOException ioException) {
				// A failed old-Parrot migration is only logged and loading falls through to the
				// usual sources.
				BLog.d(TAG, ioException);
			}
			if (device != null) {
				return device;
			}
		}
		try {
			// Only FileNotFoundException is caught here; any other IOException propagates and
			// makes onStart reject.
			device = mPersister.loadInternalDevice();
		} catch (FileNotFoundException exception) {
			BLog.d(TAG, exception);
		}
		if (device == null) {
			try {
				device = mPersister.loadExternalDevice();
				if (device != null) {
					// The copy lets the next load find the device internally.
					mPersister.copyFromExternalToInternal();
					return device;
				}
			} catch (IOException exception) {
				BLog.d(TAG, exception);
				// A device read from external storage is kept even when copying it fails.
				if (device != null) {
					return device;
				}
			}
			try {
				// Last resort; the result may still be null.
				device = mPersister.migrateDeviceFromOldVersion();
			} catch (IOException exception) {
				BLog.d(TAG, exception);
			}
		}
		return device;
	}

	protected boolean isDeviceRegistered() {
		// A stored device that fails isValid counts as unregistered and is registered again.
		return mDevice != null && mDevice.isValid();
	}

	/**
	 * Same order as loadDevice but with no external-storage step.
	 */
	protected ParrotUserToken loadUserToken() throws IOException {
		ParrotUserToken userToken = null;
		if (mEnabledOldParrotMigration && !DeviceInfoStore.of(getContext()).isMigrated()) {
			try {
				userToken = mPersister.migrateTokenFromOldParrot(mDevice);
			} catch (IOException ioException) {
				BLog.d(TAG, ioException);
			}
			if (userToken != null) {
				return userToken;
			}
		}
		try {
			// Only FileNotFoundException is swallowed; other IO errors reach onStart.
			userToken = mPersister.loadUserToken();
		} catch (FileNotFoundException exception) {
			BLog.d(TAG, exception);
		}
		if (userToken == null) {
			try {
				userToken = mPersister.migrateTokenFromOldVersion();
			} catch (IOException exception) {
				BLog.d(TAG, exception);
			}
		}
		return userToken;
	}

	@Override
	public String getDeviceId() {
		return mDevice == null ? null : mDevice.id;
	}

	public String getUserToken() {
		return mUserToken == null ? null : mUserToken.token;
	}

	/**
	 * ユーザートークンが作成済みの場合に呼び出すと有効性が検証されます。
	 */
	public Async<ParrotUserToken, ApiException> getFreshUserToken() {
		// checkUserToken rejects locally when the device or token is missing. Otherwise
		// TokenResultMapper turns the check result into a token.
		return this.checkUserToken().then(new TokenResultMapper(this));
	}

	protected boolean isUserTokenCreated() {
		// False when the token object or its string is null.
		return getUserToken() != null;
	}

	protected ParrotDevice getDevice() {
		return mDevice;
	}

	protected ParrotApi getApi() {
		return mApi;
	}

	protected void setApi(final ApiEndpoint endpoint) {
		// The endpoint is cast, so anything other than a ParrotApi throws ClassCastException.
		mApi = (ParrotApi) endpoint;
	}

	ParrotPersister getPersister() {
		return mPersister;
	}

	@SuppressWarnings("UnusedDeclaration")
	void setPersister(final ParrotPersister persister) {
		this.mPersister = persister;
	}

	protected Async<ParrotDevice, ApiException> registerDevice() {
		ParrotDeviceRegister parrot = new ParrotDeviceRegister();
		// The request carries a client log plus model and OS fields taken from android.os.Build.
		parrot.log = createClientLog();
		parrot.device.model.name = Build.MODEL;
		parrot.device.os.version = Build.VERSION.RELEASE;
		parrot.device.os.name = "Android";

		// ApiAsync.when wraps the request, and DeviceRegisterHandler receives the response.
		return ApiAsync.when(mApi.registerDevice(this.getAppId(), parrot))
				.then(new DeviceRegisterHandler(this));
	}

	private boolean isChangedDeviceInfo(DeviceInfo deviceInfo) {
		final DeviceInfo storedInfo = DeviceInfoStore.of(getContext()).getDeviceInfo();
		// Missing stored info counts as a change.
		return storedInfo == null || !storedInfo.isSameAs(deviceInfo);
	}

	final void updateDevice(DeviceInfo deviceInfo) {
		BLog.v(TAG, "Update device:version=%s, name=%s", deviceInfo.version, deviceInfo.name);
		// The new info is stored before the request is sent.
		DeviceInfoStore.of(getContext()).setDeviceInfo(deviceInfo);
		final ParrotDeviceUpdate update = new ParrotDeviceUpdate();
		update.user.token = this.getUserToken();
		update.device.model.name = deviceInfo.name;
		update.device.os.version = deviceInfo.version;
		update.device.os.name = deviceInfo.osName;
		// A null callback means the update's result is not observed, and the stored info above is
		// kept whatever the outcome.
		this.mApi.updateDevice(this.getAppId(), this.getDevice(), update).executeAsync(null);
	}

	/**
	 * ユーザトークンを作成します。
	 */
	public Async<ParrotUserToken, ApiException> createUserToken(final String frm_id) {
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		if (isUserTokenCreated()) {
			// An existing token is returned without a request, and frm_id is then not used.
			return Async.resolve(mUserToken);
		}
		ParrotApplicationCreate parrot = new ParrotApplicationCreate();
		parrot.log = createClientLog();
		parrot.log.common.ad_id = mAdId;
		parrot.log.common.frm_id = frm_id;

		return ApiAsync.when(mApi.createApplication(this.getAppId(), this.getDevice(), parrot))
				.then(new UserTokenCreateHandler(this));
	}

	/**
	 * ユーザートークンの有効性を確認します。
	 */
	public Async<ParrotTokenResult, ApiException> checkUserToken() {
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		if (!isUserTokenCreated()) {
			return rejectOnEmptyUserToken();
		}
		ParrotApplicationCheck parrot = new ParrotApplicationCheck();
		parrot.user.token = this.getUserToken();
		// The check response is mapped first and then passed through ParrotTokenFilter.
		return ApiAsync.when(this.mApi.checkApplication(this.getAppId(), this.getDevice(), parrot))
				.then(new TokenCheckResultMapper(this)).then(new ParrotTokenFilter(this));
	}

	/**
	 * ユーザートークンを再作成します。
	 *
	 * @deprecated
	 * Use {@link #resetUserToken()}
	 */
	@Deprecated
	public void resetUserToken(Callback<String, ApiException> callback) {
		// Callback variant: errors are delivered to the callback instead of an Async, and a null
		// callback gets nothing.
		if (!isDeviceRegistered()) {
			callbackOnEmptyDevice(callback);
			return;
		}
		if (!isUserTokenCreated()) {
			callbackOnEmptyUserToken(callback);
			return;
		}
		final ParrotApplicationReset parrot = new ParrotApplicationReset();
		parrot.user.token = this.getUserToken();
		// ResetUserTokenCallback receives the response along with the caller's callback.
		this.mApi.resetApplication(this.getAppId(), this.getDevice(), parrot)
				.executeAsync(new ResetUserTokenCallback(this, callback));
	}

	/**
	 * ユーザートークンを再作成します。
	 */
	public Async<ParrotUserToken, ApiException> resetUserToken() {
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		if (!isUserTokenCreated()) {
			return rejectOnEmptyUserToken();
		}
		final ParrotApplicationReset parrot = new ParrotApplicationReset();
		parrot.user.token = this.getUserToken();
		return ApiAsync.when(this.mApi.resetApplication(this.getAppId(), this.getDevice(), parrot))
				.then(new UserTokenResetHandler(this));

	}

	protected <T> void callbackOnEmptyUserToken(Callback<T, ApiException> callback) {
		BLog.d(TAG, "User token not found");
		// The error goes in Either.left; Plugin.callback passes it as the second argument of
		// onResult.
		callback(callback, Either.<T, ApiException>left(new ParrotException(401, "api.token.empty", "localhost")));
	}

	protected <T> void callbackOnEmptyDevice(Callback<T, ApiException> callback) {
		BLog.d(TAG, "Device not found");
		callback(callback, Either.<T, ApiException>left(new ParrotException(401, "api.device.empty", "localhost")));
	}

	protected <T> Async<T, ApiException> rejectOnEmptyUserToken() {
		return rejectOn("api.token.empty", "User token not found");
	}

	protected <T> Async<T, ApiException> rejectOnEmptyDevice() {
		return rejectOn("api.device.empty", "Device not found");
	}

	/**
	 * Both local rejections use status 401 with host "localhost" and differ only in code and log
	 * text.
	 */
	private <T> Async<T, ApiException> rejectOn(String code, String message) {
		BLog.d(TAG, message);
		return Async.reject(new ParrotException(401, code, "localhost"));
	}

	final ParrotLog createClientLog() {
		ParrotLog log = new ParrotLog();
		// Chooses the client IP from all ClientIpKind values.
		log.common.client_ip = ClientIpSelector.select(ClientIpSelector.ClientIpKind.values());
		return log;
	}

	/**
	 * 引き継ぎキーを作成します。
	 */
	public Async<ParrotMigrationCreateResponse, ApiException> createMigration() {
		return this.getFreshUserToken().then(new MigrationCreateHandler(this));
	}

	/**
	 * 引き継ぎキーを使って、他端末での情報を引き継ぎます。
	 */
	public Async<ParrotUserToken, ApiException> applyMigration(String key) {
		// Unlike the other apply methods, this one needs a verified token, not only a registered
		// device.
		return this.getFreshUserToken()
				.then(new MigrationApplyRequest(this, key))
				.then(new MigrationTokenHandler(this));
	}

	/**
	 * ユーザー一意の引き継ぎトークンを取得する。
	 *
	 * @deprecated
	 * Use {@link #createMigration()}
	 */
	@Deprecated
	public Async<ParrotUserMigrationCreateResponse, ApiException> createUserMigration() {
		return this.getFreshUserToken().then(new UserMigrationCreateHandler(this));
	}

	/**
	 * ユーザー引き継ぎを実施する。
	 * @deprecated
	 * Use {@link #applyMigration(String)}
	 */
	@Deprecated
	public Async<ParrotUserToken, ApiException> applyUserMigration(String oldUid, String migrationToken) {
		// Only the device is checked, since this call yields a token.
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		ParrotUserMigrationApply parrot = new ParrotUserMigrationApply();
		parrot.log = createClientLog();
		parrot.user.uid = oldUid;
		parrot.migration.token = migrationToken;
		return ApiAsync.when(mApi.applyUserMigration(this.getAppId(), this.getDevice(), parrot))
				.then(new UserMigrationApplyHandler(this));
	}

	/**
	 * 指定されたユーザで作成してるAmebaのAPP IDをUserに登録
	 */
	public Async<Void, ApiException> createAmebaMigration(String appId, boolean onlyCheck) {
		return this.getFreshUserToken().then(new AmebaMigrationCreateHandler(this, appId, onlyCheck));
	}

	/**
	 * 指定されたユーザで作成してるAmebaのAPP IDで引き継ぎ
	 */
	public Async<ParrotUserToken, ApiException> applyAmebaMigration(String appId) {
		// Needs only a registered device; the result goes to AmebaMigrationApplyHandler.
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		ParrotAmebaMigrationApply parrot = new ParrotAmebaMigrationApply();
		parrot.log = createClientLog();
		parrot.migration.ameba = appId;
		return ApiAsync.when(mApi.applyAmebaMigration(this.getAppId(), this.getDevice(), parrot))
				.then(new AmebaMigrationApplyHandler(this));
	}

	/**
	 * 指定されたユーザで作成してるGoogleのUIDをUserに登録
	 */
	public Async<Void, ApiException> createGoogleMigration(String uuid, boolean onlyCheck) {
		return this.getFreshUserToken().then(new GoogleMigrationCreateHandler(this, uuid, onlyCheck));
	}

	/**
	 * 指定されたユーザでGoogleログイン
	 */
	public Async<ParrotUserToken, ApiException> applyGoogleMigration(String appId) {
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		ParrotGoogleMigrationApply parrot = new ParrotGoogleMigrationApply();
		parrot.log = createClientLog();
		parrot.migration.google = appId;
		return ApiAsync.when(mApi.applyGoogleMigration(this.getAppId(), this.getDevice(), parrot))
				.then(new GoogleMigrationApplyHandler(this));
	}

	/**
	 * 指定されたユーザで作成してるGooglePlayのUIDをUserに登録
	 */
	public Async<Void, ApiException> createGooglePlayMigration(String authCode, boolean onlyCheck) {
		return this.getFreshUserToken().then(new GooglePlayMigrationCreateHandler(this, authCode, onlyCheck));
	}

	/**
	 * 指定されたユーザでGooglePlayログイン
	 */
	public Async<ParrotUserToken, ApiException> applyGooglePlayMigration(final String authCode) {
		if (!isDeviceRegistered()) {
			return rejectOnEmptyDevice();
		}
		ParrotGooglePlayMigrationApply parrot = new ParrotGooglePlayMigrationApply();
		parrot.log = createClientLog();
		parrot.migration.googlePlay.authCode = authCode;
		return ApiAsync.when(mApi.applyGooglePlayMigration(this.getAppId(), this.getDevice(), parrot))
				.then(new GooglePlayMigrationApplyHandler(this));
	}

	/**
	 * GooglePlayログインチェック
	 */
	public Async<Void, ApiException> checkGooglePlayMigration(String authCode) {
		return this.getFreshUserToken().then(new GooglePlayMigrationCheckHandler(this, authCode));
	}

	/**
	 * Migration削除
	 */
	public Async<Void, ApiException> removeGooglePlayMigration(String authCode, boolean onlyCheck) {
		return this.getFreshUserToken().then(new GooglePlayMigrationRemoveHandler(this, authCode, onlyCheck));
	}

	protected void purgeDeviceFromMemory() {
		// Clears memory only; the persisted device remains, and putDeviceOnMemory can reload it.
		mDevice = null;
	}

	public void purgeUserTokenFromMemory() {
		// The saved token is untouched, so only loadUserToken in a later onStart brings it back.
		mUserToken = null;
	}

	protected ParrotDevice putDeviceOnMemory() {
		try {
			// If loading throws, the assignment is skipped and the previous value, possibly null,
			// is returned.
			mDevice = loadDevice();
		} catch (IOException ignored) {
		}
		return mDevice;
	}

}
