/*
 * Exposes static entry points that a caller invokes with an integer request id and a Callback.
 * Each one forwards to a Base SDK plugin (Parrot, Mine, AdCross or Notifier), then calls
 * Callback.onResult with the same id, a JSON result string and a JSON error string, either of
 * which may be null. init reads sContext, so setContext must run first, and Parrot, Mine, AdCross
 * and Notifier are only registered once init has built Base. The purchase calls share sActivity:
 * setPurchaseActivity or setGamePurchaseActivity set it, clearPurchaseActivity clears it, and
 * purchase, purchaseGame and consumeGame refuse to run while it is null or finishing. Calls that
 * yield a user token wrap their result under a "user" key through UserTokenFilter, and the private
 * toJson overloads flatten errors into BridgeException or PurchaseException JSON.
 */
package jp.co.cyberagent.base.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.ActionLogBuilder;
import jp.co.cyberagent.base.AdCross;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.bridge.dto.BridgeException;
import jp.co.cyberagent.base.bridge.dto.PurchaseException;
import jp.co.cyberagent.base.deka.DekaGraph;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseDataSignature;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.notification.Notifier;
import jp.co.cyberagent.base.parrot.Parrot;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.util.JsonUtil;

@SuppressWarnings("unchecked")
public class Bridge {


    /**
     * Application context stored by setContext. init passes it to Base.with and DekaGraph, and
     * cancelAllLocalNotification passes it to Notifier. It stays null until setContext runs.
     */
    private static Context sContext;
    /**
     * Activity for the purchase flows. It is set by setPurchaseActivity or setGamePurchaseActivity
     * and reset to null by clearPurchaseActivity. Purchase callbacks are posted to its main
     * looper.
     */
    private static Activity sActivity;

    /**
     * Returns null instead of touching Parrot while Base is not set up, so it can be called before
     * init completes.
     */
    public static String getDeviceId() {
        return Base.isSetup() ? Parrot.to().getDeviceId() : null;
    }

    public static String getUserToken() {
        return Base.isSetup() ? Parrot.to().getUserToken() : null;
    }

    public static void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold a short-lived context such as an Activity. A null argument throws
        // NullPointerException here.
        sContext = context.getApplicationContext();
    }

    /**
     * If Base is already set up, success is reported at once as (id, null, null) and nothing is
     * rebuilt. Otherwise Base is built with five plugins, and the result is reported once creation
     * finishes. environment 0 selects PRODUCT with debug off. Any other value, for example 1 or
     * -1, selects STAGING and also turns debug on.
     */
    public static void init(final int id, final String appId, final String mineId, int environment, final Callback callback) {
        if (Base.isSetup()) {
            callback.onResult(id, null, null);
        } else {
            Base.Environment env;
            if (environment == 0) {
                env = Base.Environment.PRODUCT;
            } else {
                env = Base.Environment.STAGING;
            }
            // Depends on sContext having been set by setContext before this call.
            Base.with(sContext)
                    .plugin(Parrot.create(appId, true))
                    .plugin(Mine.create(mineId))
                    .plugin(DekaGraph.create(sContext))
                    .plugin(AdCross.create())
                    .plugin(Notifier.create())
                    .setEnvironment(env)
                    .setDebug(environment != 0)
                    .create(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                        @Override
                        public void onResult(Void result, AsyncException asyncException) {
                            // A null exception converts to a null string, so a successful setup
                            // arrives as (id, null, null).
                            callback.onResult(id, null, toJson(asyncException));
                        }
                    });
        }
    }

    /**
     * UserTokenFilter wraps the created token, so a successful result is the JSON of a map with
     * one "user" entry holding the token object.
     */
    public static void createUserToken(final int id, final String frmId, final Callback callback) {
        Parrot.to()
                .createUserToken(frmId)
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Reports only an error string. A valid token gives (id, null, null).
     */
    public static void checkUserToken(final int id, final Callback callback) {
        Parrot.to()
                .checkUserToken()
                .done(new jp.co.cyberagent.base.Callback<ParrotTokenResult, ApiException>() {
                    @Override
                    public void onResult(ParrotTokenResult result, ApiException error) {
                        // A request error is passed through unchanged, and result is not read in
                        // that case.
                        if (error != null) {
                            // 何もしない
                        } else if (!result.isValid) {
                            // A token reported as invalid becomes an ApiException. The caller then
                            // receives it in the same error shape as a failed request, rather than
                            // in the result string.
                            error = new ApiException(408, "api.expired", "localhost");
                        } else {
                            // 有効
                        }
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Follows the same flow as createUserToken: the new token comes back wrapped under "user".
     */
    public static void resetUserToken(final int id, final Callback callback) {
        Parrot.to()
                .resetUserToken()
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The migration response is serialized as it is, with no "user" wrapper, unlike the apply
     * calls.
     */
    public static void createUserMigration(final int id, final Callback callback) {
        Parrot.to()
                .createMigration()
                .done(new jp.co.cyberagent.base.Callback<ParrotMigrationCreateResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotMigrationCreateResponse result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Applying a migration yields a user token, which is wrapped under "user" just as in
     * createUserToken.
     */
    public static void applyUserMigration(final int id, final String migrationToken, final Callback callback) {
        Parrot.to()
                .applyMigration(migrationToken)
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Create-style migration calls produce no content, so only the error string carries
     * information. (id, null, null) means success.
     */
    public static void createAmebaMigration(final int id, final String encryptedAsId, final boolean overwrite, final Callback callback) {
        Parrot.to()
                .createAmebaMigration(encryptedAsId, overwrite)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Returns the resulting token wrapped under "user" through UserTokenFilter.
     */
    public static void applyAmebaMigration(final int id, final String encryptedAsId, final Callback callback) {
        Parrot.to()
                .applyAmebaMigration(encryptedAsId)
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * overwrite is forwarded unchanged. Only the error is reported.
     */
    public static void createGoogleMigration(final int id, final String encryptedAsId, final boolean overwrite, final Callback callback) {
        Parrot.to()
                .createGoogleMigration(encryptedAsId, overwrite)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Returns the resulting token wrapped under "user" through UserTokenFilter.
     */
    public static void applyGoogleMigration(final int id, final String encryptedAsId, final Callback callback) {
        Parrot.to()
                .applyGoogleMigration(encryptedAsId)
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * authCode and overwrite are forwarded unchanged. Success is reported as (id, null, null).
     */
    public static void createGooglePlayMigration(final int id, final String authCode, final boolean overwrite, final Callback callback) {
        Parrot.to()
                .createGooglePlayMigration(authCode, overwrite)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Returns the resulting token wrapped under "user" through UserTokenFilter.
     */
    public static void applyGooglePlayMigration(final int id, final String authCode, final Callback callback) {
        Parrot.to()
                .applyGooglePlayMigration(authCode)
                .then(createUserTokenFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Reports only an error or (id, null, null). No data is returned.
     */
    public static void checkGooglePlayMigration(final int id, final String authCode, final Callback callback) {
        Parrot.to()
                .checkGooglePlayMigration(authCode)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * forceRemove is forwarded to Parrot unchanged. Only the error string is reported.
     */
    public static void removeGooglePlayMigration(final int id, final String authCode, final boolean forceRemove, final Callback callback) {
        Parrot.to()
                .removeGooglePlayMigration(authCode, forceRemove)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    @Deprecated
    public static void getAd(final int id, final String pid, final Callback callback) {
        // The AdCrossAd is serialized directly as the result string.
        AdCross.to().getAd(pid).done(new jp.co.cyberagent.base.Callback<AdCrossAd, ApiException>() {
            @Override
            public void onResult(AdCrossAd result, ApiException error) {
                callback.onResult(id, toJson(result), toJson(error));
            }
        });
    }

    @Deprecated
    public static void getAds(final int id, final String[] pids, final int pidNum, final Callback callback) {
        AdCross.to().getAds(Arrays.asList(pids)).done(new jp.co.cyberagent.base.Callback<List<AdCrossAd>, ApiException>() {
            @Override
            public void onResult(List<AdCrossAd> result, ApiException e) {
                // A non-null list is wrapped in AdCrossAdBulk, so the JSON is an object with a
                // results field rather than a bare array. A null list stays null and gives a null
                // result string.
                Object contents = result;
                if (result != null) {
                    AdCrossAdBulk adBulk = new AdCrossAdBulk();
                    adBulk.results = result;
                    contents = adBulk;
                }
                callback.onResult(id, toJson(contents), toJson(e));
            }
        });
    }

    /**
     * contents is expected to be a JSON object string of string pairs. If parsing throws
     * IOException or returns null, an empty map is sent instead and the log is not aborted.
     */
    public static void addActionLog(final int id, final String actionType, final String schemaVersion, final String serviceUserId,
                                    final boolean activeUser, final String[] pageCategories, final int pageCategoryNum,
                                    final String pageId, final String contents, final Callback callback) {
        // An anonymous subclass captures HashMap<String, String> as a generic Type for the JSON
        // parser. The raw HashMap class alone would not carry the type arguments.
        final Type type = new HashMap<String, String>() {
        }.getClass().getGenericSuperclass();
        Map<String, Object> contentsMap = null;
        try {
            contentsMap = JsonUtil.toObject(contents, type);
        } catch (IOException ignore) {
        }
        if (contentsMap == null) {
            contentsMap = new HashMap<>();
        }
        ActionLogBuilder builder = Mine.to().addActionLog();
        builder.actionType(actionType).version(schemaVersion).serviceUserId(serviceUserId)
                .contents(contentsMap).activeUser(activeUser);
        if (pageCategories != null) {
            // The categories are copied into a new ArrayList, because Arrays.asList only gives a
            // fixed-size view over the caller's array.
            builder.pageCategories(new ArrayList<>(Arrays.asList(pageCategories)));
        }
        if (!TextUtils.isEmpty(pageId)) {
            // pageId may hold several ids joined by '|'. The pipe is escaped because
            // TextUtils.split takes a regular expression. For example, "top|detail" splits into
            // "top" and "detail", and builder.pageId is called once for each.
            String[] pageIds = TextUtils.split(pageId, "\\|");
            if (pageIds != null && pageIds.length > 0) {
                for (String pid : pageIds) {
                    builder.pageId(pid);
                }
            }
        }
        // Only the error is reported back. The Boolean result of the request is not forwarded.
        builder.build().request().done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
            @Override
            public void onResult(Boolean result, ApiException error) {
                callback.onResult(id, null, toJson(error));
            }
        });
    }

    public static void setPurchaseActivity(final int id, Activity activity, String publicKey, final Callback callback) {
        // sActivity is stored before setup and whatever setup's outcome, so later purchase calls
        // use this activity even if setup reports an error.
        Bridge.sActivity = activity;
        Parrot.to().setup(activity, publicKey).done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
            @Override
            public void onResult(Boolean result, ApiException error) {
                callback.onResult(id, toJson(result), toJson(error));
            }
        });
    }

    public static void initPurchase() {
    }

    public static void getProducts(final int id, final Callback callback) {
        Parrot.to().getProducts().done(
                new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException error) {
                        callback.onResult(id, toJson(products), toJson(error));
                    }
                });
    }

    /**
     * Runs a two-step flow, purchase and then consume on success. Both results are posted to
     * sActivity's main looper.
     */
    public static void purchase(final int id, String productId, String description, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            // Fails synchronously with a plain Exception. toJson sets only its message, so the
            // error JSON has no domain or code.
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                    .purchase(sActivity, productId, description)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException error) {
                            if (error != null) {
                                callback.onResult(id, null, toJson(error));
                            } else {
                                // sActivity is read again here when the purchase result arrives.
                                // clearPurchaseActivity must therefore not run between the
                                // purchase result and this consume call.
                                Parrot.to().consume(purchase)
                                        .callbackOn(new Handler(sActivity.getMainLooper()))
                                        .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                                            @Override
                                            public void onResult(Boolean result, ApiException error) {
                                                HashMap<String, String> json = null;
                                                // Only a consume result of true produces {"tid":
                                                // developerPayload}. false or null leaves the result
                                                // string null.
                                                if (result != null && result) {
                                                    json = new HashMap<>();
                                                    json.put("tid", purchase.getDeveloperPayload());
                                                }
                                                // Uses the purchase-aware toJson, so an error from
                                                // consume still carries the purchase's tid and raw
                                                // purchase data.
                                                callback.onResult(id, toJson(json), toJson(error, purchase));
                                            }
                                        });

                            }
                        }
                    });
        }
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns Parrot's answer on whether this activity result belonged to its purchase flow.
        return Parrot.to().handleActivityResult(requestCode, resultCode, data);
    }

    public static void clearPurchaseActivity() {
        try {
            // finally clears sActivity even if destroy throws, so the purchase calls reject new
            // requests afterwards.
            Parrot.to().destroy();
        } finally {
            sActivity = null;
        }
    }

    public static void registerLocalNotification(final int id, final Context context, final long datetime, String title, String message,
                                                 int smallIcon, final Activity activity, final Callback callback) {
        // datetime is taken as milliseconds since the epoch, following java.util.Date's long
        // constructor. The Integer result is serialized as the result string.
        Notifier.to().sendNotification(context, new Date(datetime),
                title, message, smallIcon, activity,
                new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
                    @Override
                    public void onResult(Integer result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    public static void cancelAllLocalNotification() {
        // Cancels notifications already shown, then pending ones. The second call uses sContext,
        // so setContext must have run.
        Notifier.to().cancelAllShownNotification();
        Notifier.to().cancelSendingNotification(sContext);
    }

    private static <T> Filter<T, HashMap> createUserTokenFilter() {
        // Generic factory, so one filter class can be typed for whatever input T the preceding
        // call produces.
        return new UserTokenFilter<T>();
    }

    private static String toJson(final Object object) {
        // Null stays null instead of being serialized, which lets the caller tell "no value" from
        // content.
        return (object == null) ? null : JsonUtil.toJson(object);
    }

    /**
     * For an ApiException, domain comes from getDomainId, code from getStatus and message from
     * getCode. Any other Exception fills only message, from getMessage, leaving domain and code
     * unset.
     */
    private static String toJson(final Exception e) {
        if (e == null) {
            return null;
        }
        BridgeException exceptionJson = new BridgeException();
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            exceptionJson.domain = ae.getDomainId();
            exceptionJson.code = ae.getStatus();
            exceptionJson.message = ae.getCode();
        } else {
            exceptionJson.message = e.getMessage();
        }
        return JsonUtil.toJson(exceptionJson);
    }

    /**
     * Uses the same mapping as toJson(Exception), and also records tid and purchaseData from the
     * purchase. purchase must be non-null whenever e is non-null.
     */
    private static String toJson(final Exception e, final Purchase purchase) {
        if (e == null) {
            return null;
        }
        PurchaseException exceptionJson = new PurchaseException();
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            exceptionJson.domain = ae.getDomainId();
            exceptionJson.code = ae.getStatus();
            exceptionJson.message = ae.getCode();
        } else {
            exceptionJson.message = e.getMessage();
        }
        exceptionJson.tid = purchase.getDeveloperPayload();
        exceptionJson.purchaseData = purchase.getOriginalJson();
        return JsonUtil.toJson(exceptionJson);
    }

    public static void setGamePurchaseActivity(final int id, Activity activity, String publicKey, final Callback callback) {
        // Shares sActivity with the non-game flow. The result is the serialized list of purchase
        // recoveries reported by setupGame.
        Bridge.sActivity = activity;
        Parrot.to().setupGame(activity, publicKey).done(new jp.co.cyberagent.base.Callback<List<ParrotPurchaseRecovery>, ApiException>() {
            @Override
            public void onResult(List<ParrotPurchaseRecovery> purchaseRecoveries, ApiException error) {
                callback.onResult(id, toJson(purchaseRecoveries), toJson(error));
            }
        });
    }

    public static void initGamePurchase() {
    }

    public static void getGameProducts(final int id, final Callback callback) {
        // Returns the game product list serialized as JSON, with the error string alongside.
        Parrot.to().getGameProducts().done(
                new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException error) {
                        callback.onResult(id, toJson(products), toJson(error));
                    }
                });
    }

    /**
     * Unlike purchase, this does not consume. On success it returns purchaseData, tid and
     * signature so the caller can consume later through consumeGame.
     */
    public static void purchaseGame(final int id, String productId, String description, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                    .purchaseGame(sActivity, productId, description)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException error) {
                            if (error != null) {
                                callback.onResult(id, null, toJson(error));
                            } else {
                                ParrotPurchaseDataSignature data = new ParrotPurchaseDataSignature();
                                // purchaseData is the whole Purchase serialized by JsonUtil, and
                                // consumeGame parses it back with JsonUtil.toObject, so both sides
                                // must keep the same format.
                                data.purchaseData = toJson(purchase);
                                data.tid = purchase.getDeveloperPayload();
                                data.signature = purchase.getSignature();
                                // On success the error argument is null, so the caller sees a
                                // result string with no error string.
                                callback.onResult(id, toJson(data), null);
                            }
                        }
                    });
        }
    }

    /**
     * Same flow as the four-argument purchaseGame, except a caller-supplied tid is passed on to
     * Parrot.
     */
    public static void purchaseGame(final int id, String productId, String description, String tid, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                    .purchaseGame(sActivity, productId, description, tid)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException error) {
                            if (error != null) {
                                callback.onResult(id, null, toJson(error));
                            } else {
                                ParrotPurchaseDataSignature data = new ParrotPurchaseDataSignature();
                                data.purchaseData = toJson(purchase);
                                data.tid = purchase.getDeveloperPayload();
                                data.signature = purchase.getSignature();
                                callback.onResult(id, toJson(data), null);
                            }
                        }
                    });
        }
    }

    /**
     * purchaseData is expected in the form that purchaseGame returns in its purchaseData field.
     */
    public static void consumeGame(final int id, final String purchaseData, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            Exception e = new Exception("purchase activity is invalid.");
            callback.onResult(id, null, toJson(e));
        } else {
            Purchase purchase = null;
            try {
                // A parse failure is reported with the IOException's message, and the method
                // returns without calling Parrot.
                purchase = JsonUtil.toObject(purchaseData, Purchase.class);
            } catch (IOException e) {
                callback.onResult(id, null, toJson(e));
                return;
            }
            Parrot.to()
                    .consumeGame(purchase)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                        @Override
                        public void onResult(Boolean result, ApiException error) {
                            // The consume outcome is serialized as a JSON boolean.
                            callback.onResult(id, toJson(result), toJson(error));
                        }
                    });
        }

    }

    public static boolean handleGameActivityResult(int requestCode, int resultCode, Intent data) {
        // Game counterpart of handleActivityResult, returning Parrot's answer on whether it
        // handled the result.
        return Parrot.to().handleGameActivityResult(requestCode, resultCode, data);
    }

    public static void clearGamePurchaseActivity() {
        // Delegates to clearPurchaseActivity because both purchase flows share sActivity and
        // Parrot's purchase state.
        Bridge.clearPurchaseActivity();
    }

    public static void purgeUserToken() {
        // Does nothing before Base is set up, so it is safe to call at any time.
        if (Base.isSetup()) {
            Parrot.to().purgeUserTokenFromMemory();
        }
    }

    /**
     * Wraps a non-null input as a one-entry map {"user": input}. A null input stays null, so
     * toJson reports no result instead of {"user": null}.
     */
    public static class UserTokenFilter<T> implements Filter<T, HashMap> {
        @Override
        public HashMap filter(T input) {
            HashMap<String, T> map = null;
            if (input != null) {
                map = new HashMap<>();
                map.put("user", input);
            }
            return map;
        }
    }
}
