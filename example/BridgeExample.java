// The game's part, with Robolectric as the host: starts the stand-in server and Play Store of
// stubs/, calls Bridge as a game engine does and prints each answer as it arrives. Asserts nothing.
// Run it with the command in README.md.

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.bridge.Callback;
import standin.PlayStoreStandIn;
import standin.StandInServer;

/**
 * Runs under RobolectricTestRunner, so the Android classes below work off a device and play() runs
 * as a JUnit test.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    /**
     * Hands a fresh Answer to one Bridge call as its callback, waits on answer.await(), then
     * prints the id, result and error that the answer holds. Each call in play() therefore starts
     * only after the one before it has answered.
     */
    private static void call(Consumer<Callback> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        answer.await();
        System.out.println(answer.id + ": result " + answer.result + ", error " + answer.error);
    }

    @Test
    public void play() throws Exception {
        // The server, the Play Store and the WAKE_LOCK grant on the application's Robolectric
        // shadow are all set up before Bridge.setContext and the first call.
        StandInServer.start();
        Application application = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = PlayStoreStandIn.install(application);
        shadowOf(application).grantPermissions(Manifest.permission.WAKE_LOCK);
        // Robolectric builds the activity and takes it through setup; it is then passed to the
        // notification and purchase calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Bridge.setContext(application);
        // The first argument of each call, 1 through 9, is its id; the line printed for that call
        // begins with answer.id.
        call(cb -> Bridge.init(1, "example-app", "example-mine", 0, cb));
        // Read only after init has answered.
        System.out.println("device id " + Bridge.getDeviceId());
        call(cb -> Bridge.createUserToken(2, "example", cb));
        call(cb -> Bridge.checkUserToken(3, cb));
        call(cb -> Bridge.createUserMigration(4, cb));
        call(cb -> Bridge.addActionLog(5, "launch", "1", null, true, new String[]{"home"}, 1, "top", "{\"from\":\"icon\"}", cb));
        call(cb -> Bridge.getAd(6, "1", cb));
        // The notification is set for 60000 ms, one minute, after the current time.
        call(cb -> Bridge.registerLocalNotification(7, application, System.currentTimeMillis() + 60000, "Come back",
                "Your coins are ready", android.R.drawable.ic_dialog_info, activity, cb));
        // setPurchaseActivity is answered before purchase is called, and it passes the public key
        // of the Play Store installed above.
        call(cb -> Bridge.setPurchaseActivity(8, activity, store.publicKey(), cb));
        call(cb -> Bridge.purchase(9, "coin_100", "100 coins", cb));
    }
}
