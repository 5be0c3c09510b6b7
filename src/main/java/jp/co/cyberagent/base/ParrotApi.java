/*
 * Builds each Parrot server call as an ApiCall under parrot/<appId>/ without running it. Every
 * method funnels into call, which sets the path, body and result type. call adds the user token
 * header when one is given, and the device id and token headers when a device is given. post is
 * call with POST and no user token. registerDevice is the only method that always passes a null
 * device, and its reply is the device the other calls send.
 */
package jp.co.cyberagent.base;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiEndpoint;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotApplicationCheck;
import jp.co.cyberagent.base.dto.ParrotApplicationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationReset;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotDeviceRegister;
import jp.co.cyberagent.base.dto.ParrotDeviceUpdate;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;

/**
 * Parrot's server calls. The device's id and token go with each call as headers, the user token
 * too where the call is the user's.
 */
public class ParrotApi extends ApiEndpoint {
	/**
	 * Header names; ApiCall.header skips null values, so a header is only sent when its value is
	 * non-null.
	 */
	static final String DEVICE_ID = "X-Parrot-Device-Id";
	static final String DEVICE_TOKEN = "X-Parrot-Device-Token";
	static final String USER_TOKEN = "X-Parrot-User-Token";

	/**
	 * A null userToken adds no header because ApiCall.header ignores nulls. A null device is
	 * checked here, since its fields can't be read from null. Example: appId "a1" and path
	 * "devices/update" give the request path "parrot/a1/devices/update", with the device's id and
	 * token as headers.
	 */
	private <T> ApiCall<T> call(String method, String appId, ParrotDevice device, String userToken, String path,
			Object body, Class<T> type) {
		final ApiCall<T> call = request(method, "parrot/" + appId + "/" + path, body, type).header(USER_TOKEN, userToken);
		return device == null ? call : call.header(DEVICE_ID, device.id).header(DEVICE_TOKEN, device.token);
	}

	/**
	 * Calls made through post never carry the user token header.
	 */
	private <T> ApiCall<T> post(String appId, ParrotDevice device, String path, Object body, Class<T> type) {
		return call("POST", appId, device, null, path, body, type);
	}

	/**
	 * Turns a flat key/value list into a map: even indices are keys (cast to String), odd ones are
	 * their values. So params("id", "x", "only_check", true) gives {id=x, only_check=true}. It
	 * needs an even count of arguments, since an odd count throws ArrayIndexOutOfBoundsException
	 * at the last key. A repeated key keeps its last value.
	 */
	private static Map<String, Object> params(Object... keysAndValues) {
		final Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * Sent with no device headers and no user token.
	 */
	ApiCall<ParrotDevice> registerDevice(String appId, ParrotDeviceRegister register) {
		return post(appId, null, "devices", register, ParrotDevice.class);
	}

	ApiCall<Void> updateDevice(String appId, ParrotDevice device, ParrotDeviceUpdate update) {
		return post(appId, device, "devices/update", update, Void.class);
	}

	ApiCall<ParrotUserTokenValidatable> createApplication(String appId, ParrotDevice device, ParrotApplicationCreate create) {
		return post(appId, device, "users", create, ParrotUserTokenValidatable.class);
	}

	ApiCall<ParrotUserTokenValidatable> checkApplication(String appId, ParrotDevice device, ParrotApplicationCheck check) {
		return post(appId, device, "users/check", check, ParrotUserTokenValidatable.class);
	}

	ApiCall<ParrotUserTokenValidatable> resetApplication(String appId, ParrotDevice device, ParrotApplicationReset reset) {
		return post(appId, device, "users/reset", reset, ParrotUserTokenValidatable.class);
	}

	/**
	 * Sends no body; the path and headers are the whole request.
	 */
	ApiCall<ParrotMigrationCreateResponse> createMigration(String appId, ParrotDevice device, String userToken) {
		return call("POST", appId, device, userToken, "migrations", null, ParrotMigrationCreateResponse.class);
	}

	/**
	 * The key is sent as the body map's only entry, "key".
	 */
	ApiCall<ParrotUserTokenValidatable> applyMigration(String appId, ParrotDevice device, String userToken, String key) {
		return call("POST", appId, device, userToken, "migrations/apply", params("key", key), ParrotUserTokenValidatable.class);
	}

	ApiCall<ParrotUserMigrationCreateResponse> createUserMigration(String appId, ParrotDevice device, String userToken) {
		return call("POST", appId, device, userToken, "user_migrations", null, ParrotUserMigrationCreateResponse.class);
	}

	ApiCall<ParrotUserTokenValidatable> applyUserMigration(String appId, ParrotDevice device, ParrotUserMigrationApply apply) {
		return post(appId, device, "user_migrations/apply", apply, ParrotUserTokenValidatable.class);
	}

	/**
	 * Links the user to an account of kind ("ameba", "google", "google_play"); onlyCheck only checks.
	 */
	ApiCall<Void> createLink(String appId, ParrotDevice device, String userToken, String kind, String id, boolean onlyCheck) {
		// kind is spliced into the path, so "google" posts to links/google. onlyCheck goes in the
		// body as the boolean "only_check", beside "id".
		return call("POST", appId, device, userToken, "links/" + kind, params("id", id, "only_check", onlyCheck), Void.class);
	}

	ApiCall<ParrotUserTokenValidatable> applyAmebaMigration(String appId, ParrotDevice device, ParrotAmebaMigrationApply apply) {
		return post(appId, device, "links/ameba/apply", apply, ParrotUserTokenValidatable.class);
	}

	ApiCall<ParrotUserTokenValidatable> applyGoogleMigration(String appId, ParrotDevice device, ParrotGoogleMigrationApply apply) {
		return post(appId, device, "links/google/apply", apply, ParrotUserTokenValidatable.class);
	}

	ApiCall<ParrotUserTokenValidatable> applyGooglePlayMigration(String appId, ParrotDevice device, ParrotGooglePlayMigrationApply apply) {
		return post(appId, device, "links/google_play/apply", apply, ParrotUserTokenValidatable.class);
	}

	/**
	 * The auth code is sent under the body key "id", as createLink sends the account id.
	 */
	ApiCall<Void> checkGooglePlayMigration(String appId, ParrotDevice device, String userToken, String authCode) {
		return call("POST", appId, device, userToken, "links/google_play/check", params("id", authCode), Void.class);
	}

	ApiCall<Void> removeGooglePlayMigration(String appId, ParrotDevice device, String userToken, String authCode, boolean onlyCheck) {
		return call("POST", appId, device, userToken, "links/google_play/remove", params("id", authCode, "only_check", onlyCheck), Void.class);
	}

	/**
	 * A GET with no body and no user token; the reply is parsed as an array of products.
	 */
	public ApiCall<ParrotProduct[]> getProducts(String appId, ParrotDevice device) {
		return call("GET", appId, device, null, "products", null, ParrotProduct[].class);
	}

	/**
	 * Records a purchase the store made with Parrot.
	 */
	public ApiCall<Void> recordPurchase(String appId, ParrotDevice device, String userToken, String purchaseData, String signature) {
		// Both purchase strings are sent as given, under the body keys purchase_data and
		// signature.
		return call("POST", appId, device, userToken, "purchases", params("purchase_data", purchaseData, "signature", signature), Void.class);
	}
}
