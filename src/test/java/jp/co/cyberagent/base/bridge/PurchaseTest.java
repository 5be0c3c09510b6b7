package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.TestSupport.context;
import static jp.co.cyberagent.base.TestSupport.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.dto.ParrotPurchaseDataSignature;
import jp.co.cyberagent.base.util.JsonUtil;
import standin.PlayStoreStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private StandInServer server;
    private PlayStoreStandIn store;
    private Activity activity;
    /**
     * Size of the server's purchase list when this test's setUp ran; recorded() subtracts it, so
     * if 3 were held before and 4 are held now, recorded() gives 1.
     */
    private int recordedBefore;

    @Before
    public void setUp() throws Exception {
        server = newProcess();
        recordedBefore = server.purchases().size();
        // The store is bound to the billing intent before any Bridge call that uses billing.
        store = PlayStoreStandIn.install(RuntimeEnvironment.getApplication());
        Bridge.setContext(context());
        Answer init = new Answer();
        Bridge.init(1, "app", "mine", 0, init);
        init.await();
        Bridge.createUserToken(2, "frm", new Answer());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private int recorded() {
        return server.purchases().size() - recordedBefore;
    }

    /**
     * Uses call id 3 and waits for the answer; in these tests the plain setup answers "true" and
     * the game setup a JSON list of purchases to recover.
     */
    private Answer setUpStore(boolean game) throws Exception {
        Answer answer = new Answer();
        if (game) {
            Bridge.setGamePurchaseActivity(3, activity, store.publicKey(), answer);
        } else {
            Bridge.setPurchaseActivity(3, activity, store.publicKey(), answer);
        }
        return answer.await();
    }

    /**
     * Starts a purchase, then answers the store's buy screen as a device would.
     */
    private Answer buy(boolean game, int resultCode, UnaryOperator<Intent> screen) throws Exception {
        // The activity's last IntentSender request before buying; the loop below waits until a
        // different object appears.
        ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        Answer answer = new Answer();
        if (game) {
            Bridge.purchaseGame(4, "coin_100", "100 coins", "tid-1", answer);
        } else {
            Bridge.purchase(4, "coin_100", "100 coins", answer);
        }
        ShadowActivity.IntentSenderRequest request;
        // Polls, idling the main looper and sleeping 5 ms each round, until a new request shows
        // the buy intent was launched; it never ends if no buy intent is launched.
        while ((request = shadowOf(activity).getLastIntentSenderRequest()) == before) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // screen turns the store's buy result into what the buy screen returns: unchanged for a
        // sale, null for a cancel, or an altered copy for a forgery.
        Intent data = screen.apply(store.lastBuyResult());
        // The result goes to the handler matching the purchase kind with the launched request's
        // own code, and that handler must claim it by returning true.
        assertTrue(game ? Bridge.handleGameActivityResult(request.requestCode, resultCode, data)
                : Bridge.handleActivityResult(request.requestCode, resultCode, data));
        return answer.await();
    }

    @Test
    public void unpaidStoreListsProductsButSellsNothing() throws Exception {
        // Without sell(true) the store answers billing unavailable, so the purchase is refused and
        // nothing is recorded, while products still come from the server.
        assertEquals("true", setUpStore(false).result);
        Answer products = new Answer();
        Bridge.getProducts(1, products);
        assertTrue(products.await().result.contains("\"product_id\":\"coin_100\""));

        Answer purchase = new Answer();
        Bridge.purchase(2, "coin_100", "100 coins", purchase);
        assertTrue(purchase.await().error.contains("purchase.refused"));
        assertEquals(0, recorded());
    }

    @Test
    public void soldPurchaseIsRecordedAndConsumed() throws Exception {
        store.sell(true);
        setUpStore(false);
        Answer purchase = buy(false, Activity.RESULT_OK, sold -> sold);
        assertNull(purchase.error);
        Map<?, ?> tid = JsonUtil.toObject(purchase.result, Map.class);
        assertEquals(1, recorded());
        // The server's record holds purchase_data containing the tid from this purchase's answer,
        // tying the record to this buy.
        assertTrue(((String) server.purchases().get(recordedBefore).get("purchase_data")).contains((String) tid.get("tid")));
        // After a plain purchase, the game setup finds nothing to recover.
        assertEquals("[]", setUpStore(true).result);
    }

    @Test
    public void gamePurchaseIsRecoveredUntilConsumed() throws Exception {
        store.sell(true);
        assertEquals("[]", setUpStore(true).result);
        Answer purchase = buy(true, Activity.RESULT_OK, sold -> sold);
        ParrotPurchaseDataSignature data = JsonUtil.toObject(purchase.result, ParrotPurchaseDataSignature.class);
        // The tid passed to purchaseGame comes back as the tid of the answered purchase data.
        assertEquals("tid-1", data.tid);

        // Until it is consumed, the game purchase is listed again for recovery with the same tid.
        List<?> recoveries = JsonUtil.toObject(setUpStore(true).result, List.class);
        assertEquals("tid-1", ((Map<?, ?>) recoveries.get(0)).get("tid"));

        Answer consumed = new Answer();
        Bridge.consumeGame(5, data.purchaseData, consumed);
        assertEquals("true", consumed.await().result);
        // Buying, recovering and consuming together leave exactly one record on the server.
        assertEquals(1, recorded());
        assertEquals("[]", setUpStore(true).result);
    }

    @Test
    public void cancelledOrForgedPurchasesAreRejected() throws Exception {
        store.sell(true);
        setUpStore(false);
        assertTrue(buy(false, Activity.RESULT_CANCELED, sold -> null).error.contains("purchase.canceled"));
        // Replacing INAPP_PURCHASE_DATA with "{}" keeps the old signature, which no longer matches
        // the data, so the purchase is rejected as signature invalid.
        assertTrue(buy(false, Activity.RESULT_OK, sold -> new Intent(sold).putExtra("INAPP_PURCHASE_DATA", "{}")).error.contains("purchase.signature.invalid"));
        assertEquals(0, recorded());
    }

    @Test
    public void everyCallAfterClearAnswersInvalidActivity() throws Exception {
        setUpStore(true);
        // After clearing the game activity, plain purchase, game purchase and consume all answer
        // the same error, with code 0 and no domain, unlike server errors.
        Bridge.clearGamePurchaseActivity();
        Answer purchase = new Answer();
        Bridge.purchase(1, "coin_100", "", purchase);
        Answer game = new Answer();
        Bridge.purchaseGame(2, "coin_100", "", game);
        Answer consume = new Answer();
        Bridge.consumeGame(3, "{}", consume);
        for (Answer answer : new Answer[]{purchase, game, consume}) {
            assertEquals("{\"code\":0,\"message\":\"purchase activity is invalid.\"}", answer.await().error);
        }
    }
}
