/*
 * Adds Google Play in-app billing to ParrotBase. setup() binds the billing service once and checks
 * in-app support. buy() requests a buy intent, starts the store activity, and waits on its worker
 * thread until handleActivityResult or handleGameActivityResult delivers the result through the
 * callback held in mPendingPurchases under the request code. complete() verifies the data against
 * the key given to setup() before building a Purchase. consume() records the purchase with the
 * Parrot API and only then consumes it in the store. setup() must come first, since the other
 * calls read mService and mBillingContext.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.ParrotBase;
import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.async.internal.AsyncCallable;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Parrot with purchases: Google Play in-app billing, with each purchase recorded with Parrot.
 */
public class Parrot extends ParrotBase {
	/**
	 * Billing API version sent with every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * The service's success code. It differs from Activity.RESULT_OK (-1), which complete() checks
	 * on the activity result.
	 */
	private static final int RESULT_OK = 0;
	/**
	 * One request code per purchase kind, so each result handler accepts only its own kind and one
	 * waiting purchase is held per code.
	 */
	private static final int REQUEST_CODE = 10001;
	private static final int GAME_REQUEST_CODE = 10002;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Volatile because the connection callbacks set it on the main thread while worker threads
	 * read it.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mConnection;
	private Context mBillingContext;
	private String mPublicKey;
	/**
	 * Keyed by request code: buy() puts a callback, complete() takes it out, and destroy() clears
	 * them all.
	 */
	private final Map<Integer, Callback<Purchase, ApiException>> mPendingPurchases = new ConcurrentHashMap<>();

	protected Parrot(String appId, boolean enabledOldParrotMigration) {
		super(appId, null, enabledOldParrotMigration);
	}

	@NonNull
	public static Parrot create(@NonNull String appId, boolean enabledOldParrotMigration) {
		return new Parrot(appId, enabledOldParrotMigration);
	}

	@NonNull
	public static Parrot to() {
		return getPlugin(Parrot.class);
	}

	private static ApiException billingError(String code) {
		// Store-side failures become 400 errors with the given code and host "localhost".
		return new ApiException(400, code, "localhost");
	}

	private static ApiException unavailable() {
		// Used when the service is missing or a service call fails.
		return new ApiException(503, "billing.unavailable", "localhost");
	}

	/**
	 * Binds the store and checks that it sells in-app items; purchases are checked against
	 * publicKey.
	 */
	public Async<Boolean, ApiException> setup(final Activity activity, final String publicKey) {
		// These are set as soon as setup() is called, before the returned Async runs. The
		// application context is kept so the binding is not tied to this activity.
		mPublicKey = publicKey;
		mBillingContext = activity.getApplicationContext();
		return Async.when(new AsyncCallable<Boolean, ApiException>() {
			@Override
			public Either<Boolean, ApiException> call() {
				// Waits on this worker thread for the connection or a failed bind.
				bind();
				try {
					// A null service means binding failed; that case and a RemoteException both
					// end in the 503.
					if (mService != null && mService.isBillingSupported(API_VERSION, mBillingContext.getPackageName(), ITEM_TYPE) == RESULT_OK) {
						return Either.right(true);
					}
				} catch (RemoteException ignored) {
				}
				return Either.left(unavailable());
			}
		});
	}

	private void bind() {
		// Already connected, so there is nothing to wait for.
		if (mService != null) {
			return;
		}
		// The consumer is handed to a main-looper handler. bound signals the end of the wait,
		// either from onServiceConnected or right after a failed bindService.
		Async.await(new Consumer<Runnable>() {
			@Override
			public void consume(final Runnable bound) {
				mConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						mService = IInAppBillingService.Stub.asInterface(binder);
						bound.run();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						// After a disconnect, calls that check mService report the store
						// unavailable until bind() succeeds again.
						mService = null;
					}
				};
				final Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
				// On false no connection callback will ever come, so bound must run here or the
				// wait would not end.
				if (!mBillingContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
					mConnection = null;
					bound.run();
				}
			}
		}, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Sets up the store, then lists the purchases it holds that were never consumed.
	 */
	public Async<List<ParrotPurchaseRecovery>, ApiException> setupGame(final Activity activity, final String publicKey) {
		// The Boolean from setup is not read; listing the purchases is a separate step after it.
		return setup(activity, publicKey).then(new AsyncFilter<Boolean, List<ParrotPurchaseRecovery>, ApiException>() {
			@Override
			public Async<List<ParrotPurchaseRecovery>, ApiException> filter(Boolean supported) {
				return Async.when(new AsyncCallable<List<ParrotPurchaseRecovery>, ApiException>() {
					@Override
					public Either<List<ParrotPurchaseRecovery>, ApiException> call() {
						return recoveries();
					}
				});
			}
		});
	}

	private Either<List<ParrotPurchaseRecovery>, ApiException> recoveries() {
		final List<ParrotPurchaseRecovery> recoveries = new ArrayList<>();
		try {
			// A null continuation token reads only the first page of owned items.
			final Bundle owned = mService.getPurchases(API_VERSION, mBillingContext.getPackageName(), ITEM_TYPE, null);
			if (owned.getInt(RESPONSE_CODE) != RESULT_OK) {
				return Either.left(unavailable());
			}
			// The two lists are parallel: entry i of the data belongs with entry i of the
			// signatures.
			final List<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			final List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			for (int i = 0; i < data.size(); i++) {
				final Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				final ParrotPurchaseRecovery recovery = new ParrotPurchaseRecovery();
				// purchaseData is the Purchase serialized as JSON. The tid is read from the
				// developer payload, which buy() sets to the tid.
				recovery.purchaseData = JsonUtil.toJson(purchase);
				recovery.tid = purchase.getDeveloperPayload();
				recovery.signature = purchase.getSignature();
				recoveries.add(recovery);
			}
		} catch (RemoteException | IOException e) {
			return Either.left(unavailable());
		}
		return Either.right(recoveries);
	}

	/**
	 * The products Parrot lists.
	 */
	public Async<List<ParrotProduct>, ApiException> getProducts() {
		// The API returns an array, and Arrays.asList wraps it as a fixed-size list.
		return ApiAsync.when(getApi().getProducts(getAppId(), getDevice())).then(new Filter<ParrotProduct[], List<ParrotProduct>>() {
			@Override
			public List<ParrotProduct> filter(ParrotProduct[] products) {
				return Arrays.asList(products);
			}
		});
	}

	public Async<List<ParrotProduct>, ApiException> getGameProducts() {
		return getProducts();
	}

	/**
	 * Buys productId with a new tid; completes when handleActivityResult gets the store's answer.
	 */
	public Async<Purchase, ApiException> purchase(Activity activity, String productId, String description) {
		// A random UUID serves as the tid.
		return buy(activity, productId, UUID.randomUUID().toString(), REQUEST_CODE);
	}

	public Async<Purchase, ApiException> purchaseGame(Activity activity, String productId, String description) {
		// Draws a fresh random UUID as the tid on each call.
		return purchaseGame(activity, productId, description, UUID.randomUUID().toString());
	}

	/**
	 * Buys productId with tid; completes when handleGameActivityResult gets the store's answer.
	 */
	public Async<Purchase, ApiException> purchaseGame(Activity activity, String productId, String description, String tid) {
		return buy(activity, productId, tid, GAME_REQUEST_CODE);
	}

	private Async<Purchase, ApiException> buy(final Activity activity, final String productId, final String tid, final int requestCode) {
		return Async.when(new AsyncCallable<Purchase, ApiException>() {
			@Override
			public Either<Purchase, ApiException> call() {
				final PendingIntent buyIntent;
				try {
					if (mService == null) {
						return Either.left(unavailable());
					}
					// tid is sent as the developer payload and comes back inside the purchase
					// data.
					final Bundle reply = mService.getBuyIntent(API_VERSION, activity.getPackageName(), productId, ITEM_TYPE, tid);
					if (reply.getInt(RESPONSE_CODE) != RESULT_OK) {
						return Either.left(billingError("purchase.refused"));
					}
					buyIntent = reply.getParcelable(BUY_INTENT);
				} catch (RemoteException e) {
					return Either.left(unavailable());
				}
				// The consumer runs on the activity's main looper. The callback it receives is
				// stored so complete() can answer it later, and that answer becomes result.
				final Either<Purchase, AsyncException> result = Async.awaitAndReturn(new Consumer<Callback<Purchase, ApiException>>() {
					@Override
					public void consume(Callback<Purchase, ApiException> callback) {
						// Stored before the activity starts, so even a fast result finds its
						// callback.
						mPendingPurchases.put(requestCode, callback);
						try {
							activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							// Removed so a later activity result for this code is not taken as
							// this purchase's answer.
							mPendingPurchases.remove(requestCode);
							callback.onResult(null, unavailable());
						}
					}
				}, new Handler(activity.getMainLooper()));
				// The error side arrives typed as AsyncException and is cast back to the
				// ApiException the callback was given.
				return result.isRight() ? Either.<Purchase, ApiException>right(result.right()) : Either.<Purchase, ApiException>left((ApiException) result.left());
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, leaving that result to the caller.
		return requestCode == REQUEST_CODE && complete(requestCode, resultCode, data);
	}

	public boolean handleGameActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == GAME_REQUEST_CODE && complete(requestCode, resultCode, data);
	}

	/**
	 * Hands the store's answer to the purchase waiting for requestCode; false when none waits.
	 */
	private boolean complete(int requestCode, int resultCode, Intent data) {
		// remove() means each callback is answered at most once; a repeated result for the code
		// finds nothing and returns false.
		final Callback<Purchase, ApiException> callback = mPendingPurchases.remove(requestCode);
		if (callback == null) {
			return false;
		}
		final String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		final String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
		// A non-OK result, a missing intent, or a missing extra all end as purchase.canceled.
		if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
			callback.onResult(null, billingError("purchase.canceled"));
		} else if (!isSigned(purchaseData, signature)) {
			callback.onResult(null, billingError("purchase.signature.invalid"));
		} else {
			try {
				callback.onResult(new Purchase(purchaseData, signature), null);
			} catch (IOException e) {
				callback.onResult(null, billingError("purchase.data.invalid"));
			}
		}
		return true;
	}

	/**
	 * Whether signature is the SHA1withRSA signature of data by the key given to setup.
	 */
	private boolean isSigned(String data, String signature) {
		try {
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is read as a base64 X.509 public key. A malformed key or bad base64 counts
			// as unsigned.
			verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes(UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Records the purchase with Parrot, then consumes it in the store.
	 */
	public Async<Boolean, ApiException> consume(final Purchase purchase) {
		// All arguments, including the user token, are read when consume() is called, not when the
		// Async runs.
		return ApiAsync.when(getApi().recordPurchase(getAppId(), getDevice(), getUserToken(), purchase.getOriginalJson(), purchase.getSignature()))
				.then(new AsyncFilter<Void, Boolean, ApiException>() {
					@Override
					public Async<Boolean, ApiException> filter(Void recorded) {
						return Async.when(new AsyncCallable<Boolean, ApiException>() {
							@Override
							public Either<Boolean, ApiException> call() {
								try {
									// Reached only after recording succeeded. If the store consume
									// fails, the purchase stays unconsumed in the store, where
									// getPurchases still reports it.
									if (mService != null && mService.consumePurchase(API_VERSION, mBillingContext.getPackageName(), purchase.getToken()) == RESULT_OK) {
										return Either.right(true);
									}
								} catch (RemoteException ignored) {
								}
								return Either.left(billingError("purchase.consume.failed"));
							}
						});
					}
				});
	}

	public Async<Boolean, ApiException> consumeGame(Purchase purchase) {
		return consume(purchase);
	}

	/**
	 * Unbinds the store; purchases still waiting are dropped.
	 */
	public void destroy() {
		if (mConnection != null) {
			// Unbinds only when bind() left a connection; after a failed bind mConnection is null.
			mBillingContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
		// Waiting callbacks are dropped without being called, so a purchase still waiting gets no
		// answer from complete() afterwards.
		mPendingPurchases.clear();
	}
}
