// Stand-in for the Google Play Store's in-app billing service, the part a device plays: registered
// with Robolectric as the service that Parrot binds. It answers unpaid (no sale, nothing owned)
// until a test's own call to sell(true); then it sells, signing each purchase with its own key.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application mApplication;
    private final KeyPair mKeys;
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private volatile boolean mSelling;
    private volatile Intent mLastBuyResult;

    private PlayStoreStandIn(Application application) throws GeneralSecurityException {
        mApplication = application;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    /**
     * A new store, bound by the billing intent as a device's Play Store is.
     */
    public static PlayStoreStandIn install(Application application) throws GeneralSecurityException {
        PlayStoreStandIn store = new PlayStoreStandIn(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * The key that checks this store's signatures, Base64 as an app is given it.
     */
    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void sell(boolean selling) {
        mSelling = selling;
    }

    /**
     * What the store's buy screen answers for its last sale.
     */
    public Intent lastBuyResult() {
        return mLastBuyResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any type other than "inapp" answers billing unavailable here, while the Play Store's
        // service also accepts "subs" where subscriptions are supported.
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!mSelling) {
            reply.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return reply;
        }
        Map<String, Object> purchase = new LinkedHashMap<>();
        String token = UUID.randomUUID().toString();
        purchase.put("orderId", "order-" + token);
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", developerPayload);
        purchase.put("purchaseToken", token);
        String data = new Gson().toJson(purchase);
        String signature = sign(data);
        // The purchase is owned as soon as the buy intent is made, and the same sku can be bought
        // again while owned; the Play Store owns an item only after the user buys it and refuses a
        // second buy as already owned.
        mOwned.put(token, new String[]{sku, data, signature});
        mLastBuyResult = new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, mLastBuyResult, PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every owned purchase is listed whatever the type, and continuationToken is ignored; the
        // Play Store filters by type and pages long lists.
        for (String[] owned : mOwned.values()) {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
