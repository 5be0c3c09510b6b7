/*
 * Specifies how Async chains behave. then with a Filter, AsyncFilter or Consumer runs only on a
 * value, ExceptionFilter only on an error, and BiFilter on either. all and join combine several
 * asyncs, done runs the work on another thread, callbackOn picks the callback thread, await blocks
 * inside a step, and VOID is the value of a resolved Void. Each result is read through
 * TestSupport.outcome, which waits while idling the main looper.
 */
package jp.co.cyberagent.base.async;

import static jp.co.cyberagent.base.TestSupport.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.base.TestSupport.Outcome;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {
    private final AsyncException failure = new AsyncException("failure", null);

    /**
     * The shared steps: twice doubles an Integer and asText resolves asynchronously to "#" plus
     * the number.
     */
    private final Filter<Integer, Integer> twice = new Filter<Integer, Integer>() {
        @Override
        public Integer filter(Integer value) {
            return value * 2;
        }
    };

    private final AsyncFilter<Integer, String, AsyncException> asText = new AsyncFilter<Integer, String, AsyncException>() {
        @Override
        public Async<String, AsyncException> filter(Integer value) {
            return Async.resolve("#" + value);
        }
    };

    @Test
    public void resultFormsRunOnResultAndPassAnErrorThrough() throws Exception {
        final List<Integer> consumed = new ArrayList<>();
        Consumer<Integer> consumer = new Consumer<Integer>() {
            @Override
            public void consume(Integer value) {
                consumed.add(value);
            }
        };
        // 3 goes through twice to 6, and asText turns 6 into "#6".
        assertEquals("#6", outcome(Async.<Integer, AsyncException>resolve(3).then(twice).then(asText)).result);
        // A Consumer step resolves with Async.VOID after consuming the value.
        assertSame(Async.VOID, outcome(Async.<Integer, AsyncException>resolve(3).then(consumer)).result);
        assertEquals(Arrays.asList(3), consumed);

        // A rejection skips twice, asText and the consumer: the error passes through unchanged,
        // the result stays null, and consumed keeps its single entry.
        Outcome<String, AsyncException> failed = outcome(Async.<Integer, AsyncException>reject(failure).then(twice).then(asText));
        assertSame(failure, failed.error);
        assertNull(failed.result);
        assertSame(failure, outcome(Async.<Integer, AsyncException>reject(failure).then(consumer)).error);
        assertEquals(1, consumed.size());
    }

    @Test
    public void exceptionFilterMapsOnlyAnError() throws Exception {
        // The wrap runs only on an error, keeping the original as the cause. A resolved 3 passes
        // through untouched.
        ExceptionFilter<AsyncException, AsyncException> wrap = new ExceptionFilter<AsyncException, AsyncException>() {
            @Override
            public AsyncException filter(AsyncException e) {
                return new AsyncException("wrapped", e);
            }
        };
        assertSame(failure, outcome(Async.<Integer, AsyncException>reject(failure).then(wrap)).error.getCause());
        assertEquals(Integer.valueOf(3), outcome(Async.<Integer, AsyncException>resolve(3).then(wrap)).result);
    }

    @Test
    public void biFilterSeesEitherSideAndItsAsyncDecides() throws Exception {
        // recover turns an error into a value and a value into an error. The async it returns
        // decides the outcome either way.
        BiFilter<Integer, AsyncException, Async<String, AsyncException>> recover =
                new BiFilter<Integer, AsyncException, Async<String, AsyncException>>() {
                    @Override
                    public Async<String, AsyncException> filter(Integer result, AsyncException error) {
                        return error != null ? Async.<String, AsyncException>resolve("recovered " + error.getMessage())
                                : Async.<String, AsyncException>reject(new AsyncException("got " + result, null));
                    }
                };
        assertEquals("recovered failure", outcome(Async.<Integer, AsyncException>reject(failure).then(recover)).result);
        assertEquals("got 3", outcome(Async.<Integer, AsyncException>resolve(3).then(recover)).error.getMessage());
    }

    @Test
    public void allKeepsTheOrderAndRejectsWithTheFirstRejection() throws Exception {
        // all resolves with the values in list order, and an empty list resolves to an empty list.
        List<Async<Integer, AsyncException>> asyncs = Arrays.asList(Async.<Integer, AsyncException>resolve(1),
                Async.<Integer, AsyncException>resolve(2));
        assertEquals(Arrays.asList(1, 2), outcome(Async.all(asyncs)).result);
        assertEquals(Collections.emptyList(), outcome(Async.all(new ArrayList<Async<Integer, AsyncException>>())).result);

        AsyncException second = new AsyncException("second", null);
        // With two rejections, the first in list order (failure) is reported, not second.
        assertSame(failure, outcome(Async.all(Arrays.asList(Async.<Integer, AsyncException>resolve(1),
                Async.<Integer, AsyncException>reject(failure), Async.<Integer, AsyncException>reject(second)))).error);
    }

    @Test
    public void joinPairsTheValuesAndFailsWithTheFirstFailure() throws Exception {
        // join pairs two values as value1 and value2. A plain first argument is carried through as
        // value1.
        Tuple2<Integer, String> pair = outcome(Async.join(Async.<Integer, AsyncException>resolve(1),
                Async.<String, AsyncException>resolve("b"))).result;
        assertEquals(Integer.valueOf(1), pair.value1);
        assertEquals("b", pair.value2);
        assertEquals("a", outcome(Async.join("a", Async.<Integer, AsyncException>resolve(2))).result.value1);
        // When both sides reject, the first side's error is reported.
        assertSame(failure, outcome(Async.join(Async.<Integer, AsyncException>reject(failure),
                Async.<String, AsyncException>reject(new AsyncException("b", null)))).error);
    }

    @Test
    public void doneRunsOffTheCallingThreadAndCallsBackOnTheGivenHandler() throws Exception {
        // The filter records its own thread. The result differs from the test thread, so steps run
        // off the calling thread.
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        Async<Thread, AsyncException> current = Async.<Integer, AsyncException>resolve(1).then(new Filter<Integer, Thread>() {
            @Override
            public Thread filter(Integer value) {
                ranOn.set(Thread.currentThread());
                return Thread.currentThread();
            }
        });
        assertNotSame(Thread.currentThread(), outcome(current).result);

        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        // callbackOn moves delivery onto the HandlerThread. onResult runs there, while the filter
        // ran on a different thread.
        Async<Thread, AsyncException> onHandler = current.callbackOn(new Handler(callbacks.getLooper()));
        final AtomicReference<Thread> calledBackOn = new AtomicReference<>();
        final Outcome<Thread, AsyncException> outcome = new Outcome<>();
        onHandler.done(new jp.co.cyberagent.base.Callback<Thread, AsyncException>() {
            @Override
            public void onResult(Thread result, AsyncException error) {
                calledBackOn.set(Thread.currentThread());
                outcome.onResult(result, error);
            }
        });
        jp.co.cyberagent.base.TestSupport.await(outcome.latch);
        assertSame(callbacks, calledBackOn.get());
        assertNotSame(callbacks, ranOn.get());
        // Stops the HandlerThread so it does not outlive the test.
        callbacks.quit();
    }

    @Test
    public void awaitBlocksUntilTheConsumerRunsItsRunnable() throws Exception {
        // Async.await inside a filter hands a Runnable to the consumer, which posts it to the main
        // handler, and returns only after that Runnable runs. The step order "posted" then
        // "released" shows the filter stayed blocked until then.
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        final Handler main = new Handler(Looper.getMainLooper());
        Async<Boolean, AsyncException> waited = Async.<Boolean, AsyncException>resolve(true).then(new Filter<Boolean, Boolean>() {
            @Override
            public Boolean filter(Boolean value) {
                Async.await(new Consumer<Runnable>() {
                    @Override
                    public void consume(final Runnable done) {
                        steps.add("posted");
                        main.post(done);
                    }
                }, main);
                steps.add("released");
                return value;
            }
        });
        assertTrue(outcome(waited).result);
        assertEquals(Arrays.asList("posted", "released"), steps);
    }

    @Test
    public void resolveVoidCarriesAnInstanceOfVoid() throws Exception {
        // VOID is a real non-null instance, and resolveVoid resolves with that same object.
        assertNotNull(Async.VOID);
        assertSame(Async.VOID, outcome(Async.resolveVoid()).result);
    }
}
