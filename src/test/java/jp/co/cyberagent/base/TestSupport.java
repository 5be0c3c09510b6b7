/*
 * Helpers shared by the Base tests. newProcess clears Base's static instance and starts a
 * StandInServer, and start builds a debug Base with the given plugins and waits for its create
 * callback. await and outcome wait on a latch while idling the main looper, so callbacks posted to
 * the main thread are delivered while the test waits. Outcome and Answer record one callback each,
 * and the latch releases the waiting test.
 */
package jp.co.cyberagent.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import standin.StandInServer;

/**
 * Starts each test as a new process would (no Base, the stand-in server up) and waits for answers
 * while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static StandInServer newProcess() throws Exception {
        // sInstance is private and static. Setting it to null by reflection lets the next start
        // create a fresh Base, as a new process would.
        Field instance = Base.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return StandInServer.start();
    }

    /**
     * Polls every 5 ms and idles the main looper between polls, because in Robolectric main-looper
     * callbacks run only when the test idles it. The test fails after 20 s with "no answer in
     * time".
     */
    public static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!latch.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer in time", System.currentTimeMillis() < end);
        }
    }

    public static <T, E extends AsyncException> Outcome<T, E> outcome(Async<T, E> async) throws InterruptedException {
        Outcome<T, E> outcome = new Outcome<>();
        async.done(outcome);
        await(outcome.latch);
        return outcome;
    }

    /**
     * Starts a new Base with plugins, as Bridge.init does.
     */
    public static Outcome<Void, AsyncException> start(Base.Environment environment, Plugin... plugins) throws InterruptedException {
        // Debug is on, so BLog output appears during tests.
        Base.Builder builder = Base.with(context()).setEnvironment(environment).setDebug(true);
        for (Plugin plugin : plugins) {
            builder.plugin(plugin);
        }
        Outcome<Void, AsyncException> outcome = new Outcome<>();
        builder.create(outcome);
        await(outcome.latch);
        return outcome;
    }

    /**
     * Stores the result and error of a single callback. A second onResult call would overwrite the
     * fields after the latch has already opened.
     */
    public static final class Outcome<T, E> implements Callback<T, E> {
        public final CountDownLatch latch = new CountDownLatch(1);
        public T result;
        public E error;

        @Override
        public void onResult(T result, E error) {
            this.result = result;
            this.error = error;
            latch.countDown();
        }
    }

    /**
     * One answer of a Bridge call.
     */
    public static final class Answer implements jp.co.cyberagent.base.bridge.Callback {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        public int id;
        public String result;
        public String error;

        @Override
        public void onResult(int id, String result, String error) {
            this.id = id;
            this.result = result;
            this.error = error;
            mLatch.countDown();
        }

        /**
         * Waits for the bridge answer and returns this, so a call and its reading fit in one
         * expression.
         */
        public Answer await() throws InterruptedException {
            TestSupport.await(mLatch);
            return this;
        }
    }
}
