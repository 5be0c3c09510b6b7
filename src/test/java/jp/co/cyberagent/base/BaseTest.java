/*
 * Checks Base startup with three recording plugins. Every plugin's onCreate runs before any
 * onStart, and plugins start in registration order. Later plugins still start after an earlier one
 * rejects, and the create callback receives the first rejection in plugin order.
 */
package jp.co.cyberagent.base;

import static jp.co.cyberagent.base.TestSupport.newProcess;
import static jp.co.cyberagent.base.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    /**
     * Holds "create name" and "start name" entries in call order. It is wrapped as a synchronized
     * list so that appends from more than one thread stay intact.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * A plugin that records both lifecycle calls. Its onStart resolves when failure is null and
     * rejects with failure otherwise.
     */
    private class Recorder extends Plugin {
        private final String name;
        private final AsyncException failure;

        Recorder(String name, AsyncException failure) {
            this.name = name;
            this.failure = failure;
        }

        @Override
        protected void onCreate(Context context, Base base) {
            events.add("create " + name);
        }

        @Override
        protected Async<Void, AsyncException> onStart(Context context, Base base) {
            events.add("start " + name);
            return failure == null ? Async.<AsyncException>resolveVoid() : Async.<Void, AsyncException>reject(failure);
        }
    }

    @Test
    public void startsEveryPluginInOrderAndReportsTheFirstFailure() throws Exception {
        newProcess();
        AsyncException first = new AsyncException("first", null);
        AsyncException error = start(Base.Environment.STAGING, new Recorder("a", null), new Recorder("b", first),
                new Recorder("c", new AsyncException("second", null))).error;
        // b's failure is reported rather than c's, so the first rejection in plugin order wins,
        // while c is still started.
        assertSame(first, error);
        assertEquals(Arrays.asList("create a", "create b", "create c", "start a", "start b", "start c"), events);
        // Three plugins share the Recorder class, and getPlugin returns the first one registered,
        // "a".
        assertEquals("a", Base.to().getPlugin(Recorder.class).name);
        assertEquals(Base.Environment.STAGING, Base.to().getEnvironment());
    }
}
