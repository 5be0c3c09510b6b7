package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.TestSupport.context;
import static jp.co.cyberagent.base.TestSupport.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossCreative;
import jp.co.cyberagent.base.dto.AdCrossOptionTargetView;
import jp.co.cyberagent.base.util.JsonUtil;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
        Bridge.setContext(context());
    }

    /**
     * Calls init with call id 1 and waits through await before returning, so a test moves on only
     * once init has been answered; callers read the error or result.
     */
    private static Answer init() throws Exception {
        Answer answer = new Answer();
        Bridge.init(1, "app", "mine", 0, answer);
        return answer.await();
    }

    @Test
    public void userCallsAnswerNullBeforeInitAndInitAnswersOnceSetUp() throws Exception {
        // Before init there is no device id and no user token yet, so both getters answer null.
        assertNull(Bridge.getDeviceId());
        assertNull(Bridge.getUserToken());
        assertNull(init().error);

        // A second init, with call id 2, answers without error, and its answer carries the id it
        // was called with.
        Answer again = new Answer();
        Bridge.init(2, "app", "mine", 0, again);
        assertEquals(2, again.id);
        assertNull(again.error);

        Answer created = new Answer();
        Bridge.createUserToken(4, "frm", created);
        assertNotNull(JsonUtil.toObject(created.await().result, Map.class).get("user"));
        Bridge.purgeUserToken();
        assertNull(Bridge.getUserToken());
    }

    @Test
    public void initAfterAFailedStartStartsAgain() throws Exception {
        // With the server stopped, init's request cannot connect and comes back as error 503
        // api.io.exception.
        StandInServer.stop();
        assertEquals("{\"domain\":\"localhost\",\"code\":503,\"message\":\"api.io.exception\"}", init().error);
        // Once the server runs again, a second init succeeds and a device id exists, so a failed
        // init does not block a retry.
        StandInServer.start();
        assertNull(init().error);
        assertNotNull(Bridge.getDeviceId());
    }

    @Test
    public void apiErrorAnswersDomainStatusAndCode() throws Exception {
        init();
        Answer check = new Answer();
        Bridge.checkUserToken(2, check);
        assertEquals("{\"domain\":\"localhost\",\"code\":401,\"message\":\"api.token.empty\"}", check.await().error);
    }

    @Test
    public void adsAnswerTheirJsonInTheAskedOrder() throws Exception {
        init();
        Answer ad = new Answer();
        Bridge.getAd(2, "7", ad);
        assertEquals(7, JsonUtil.toObject(ad.await().result, AdCrossAd.class).pid);

        Answer ads = new Answer();
        // Gson reads JSON numbers as Double, so pids 2 and 1 come back as 2.0 and 1.0, in the
        // order the pids were given.
        Bridge.getAds(3, new String[]{"2", "1"}, 2, ads);
        List<?> results = (List<?>) JsonUtil.toObject(ads.await().result, Map.class).get("results");
        assertEquals(2.0, ((Map<?, ?>) results.get(0)).get("pid"));
        assertEquals(1.0, ((Map<?, ?>) results.get(1)).get("pid"));

        Answer refused = new Answer();
        Bridge.getAd(4, "", refused);
        assertEquals("{\"domain\":\"localhost\",\"code\":400,\"message\":\"adcross.pid.invalid\"}", refused.await().error);
    }

    @Test
    public void adSurvivesAParcelWithItsTargetView() throws Exception {
        init();
        Answer answer = new Answer();
        // Pid "8" is even, so its creative's option has target_view "webview", expected below as
        // WEBVIEW.
        Bridge.getAd(2, "8", answer);
        AdCrossAd ad = JsonUtil.toObject(answer.await().result, AdCrossAd.class);
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // Reading must start from position 0 where writing began; otherwise createFromParcel reads
        // past the written data.
        parcel.setDataPosition(0);
        AdCrossAd copy = AdCrossAd.CREATOR.createFromParcel(parcel);
        assertEquals(ad.pid, copy.pid);
        assertEquals(ad.creatives.get(0).option, copy.creatives.get(0).option);
        assertEquals(AdCrossOptionTargetView.WEBVIEW, copy.creatives.get(0).getTargetViewOption());
        // A creative with no option gives no target view option at all.
        assertNull(new AdCrossCreative().getTargetViewOption());
    }
}
