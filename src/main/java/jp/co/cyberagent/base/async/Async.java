package jp.co.cyberagent.base.async;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.internal.AsyncImpl;
import jp.co.cyberagent.base.async.internal.EitherFuture;
import jp.co.cyberagent.base.async.internal.AsyncCallable;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * A chainable result that ends with a value of T or fails with E. Subclasses supply chaining,
 * completion and the callback thread.
 */
public abstract class Async<T, E extends AsyncException> {
    private static final String TAG = Async.class.getSimpleName();
    @NonNull public abstract <TOut> Async<TOut, E> then(@NonNull Filter<T, TOut> f);
    @NonNull public abstract <TOut, EOut extends AsyncException> Async<TOut, EOut> then(@NonNull BiFilter<T, E, Async<TOut, EOut>> f);
    @NonNull public abstract <TOut> Async<TOut, E> then(@NonNull AsyncFilter<T, TOut, E> f);
    @NonNull public abstract Async<Void, E> then(@NonNull Consumer<T> f);
    @NonNull public abstract <EOut extends AsyncException> Async<T, EOut> then(@NonNull ExceptionFilter<E, EOut> f);

    public static final Void VOID;

    static {
        try {
            // Either rejects null, so Async<Void> needs a real non-null Void to carry. Void has no
            // public constructor, so one is built through JSON deserialization.
            VOID = JsonUtil.toObject("{}", Void.class);
        } catch (IOException e) {
            // Throwing here aborts class initialization, which leaves Async unusable.
            throw new IllegalStateException("Failed to instantiate void");
        }
    }

    public Async() {
    }

    @NonNull public static <TSuccess, E extends AsyncException> Async<TSuccess, E> when(@NonNull AsyncCallable<TSuccess, E> callable) {
        return new AsyncImpl<>(callable);
    }

    @NonNull public static <E extends AsyncException> Async<Void, E> resolveVoid() {
        return resolve(VOID);
    }

    /**
     * A null value makes call() throw IllegalArgumentException from Either, because both sides
     * would be null.
     */
    @NonNull public static <TSuccess, E extends AsyncException> Async<TSuccess, E> resolve(@NonNull final TSuccess value) {
        return new AsyncImpl<>(new AsyncCallable<TSuccess, E>() {
            @Override
            public Either<TSuccess, E> call() {
                return Either.right(value);
            }
        });
    }

    @NonNull public static <TSuccess, E extends AsyncException> Async<TSuccess, E> reject(@NonNull final E e) {
        return new AsyncImpl<>(new AsyncCallable<TSuccess, E>() {
            @Override
            public Either<TSuccess, E> call() {
                return Either.left(e);
            }
        });
    }

    /**
     * Returns a filter that ignores its input and always yields value.
     */
    @NonNull
    public static <TSuccess, TSuccessOut> Filter<TSuccess, TSuccessOut> when(@NonNull final TSuccessOut value) {
        return new Filter<TSuccess, TSuccessOut>() {
            @Override
            public TSuccessOut filter(TSuccess tSuccess) {
                return value;
            }
        };
    }

    /**
     * Runs consumer on the handler's thread, then waits in future.get() until consumer runs the
     * Runnable it was handed.
     */
    public static void await(@NonNull final Consumer<Runnable> consumer, Handler handler) {
        final EitherFuture future = new EitherFuture<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.consume(new Runnable() {
                    @Override
                    public void run() {
                        future.set(Either.right(true));
                    }
                });
            }
        });
        future.get();
    }

    /**
     * A non-null e wins over t. If the callback gives both as null, leftFavored throws inside it.
     */
    @NonNull
    public static <T, E extends AsyncException> Either<T, AsyncException> awaitAndReturn(
            @NonNull final Consumer<Callback<T, E>> consumer,
            Handler handler
    ) {
        final EitherFuture future = new EitherFuture<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.consume(new Callback<T, E>() {
                    @Override
                    public void onResult(T t, E e) {
                        future.set(Either.leftFavored(e, t));
                    }
                });
            }
        });
        return future.get();
    }

    /**
     * Combine asyncs into a single async.
     * If some async calls reject, then the given async will be rejected with the rejection that was first in the list.
     * If all of the asyncs resolve, then this will resolve with a list of outputs, in the order of the given list.
     *
     * If the given list of asyncs is empty, then the Async resolves with an empty list.
     * @param asyncs the list of asyncs to be combined together into a single async
     */
    @NonNull
    public static <T, E extends AsyncException> Async<List<T>, E> all(@NonNull List<Async<T, E>> asyncs) {
        return doAll(asyncs, new ArrayList<T>(), 0);
    }

    /**
     * Chains the asyncs one after another. results is shared and appended in list order, so each
     * all() call starts with a fresh list. For example, three asyncs resolving a, b and c reach
     * index 3 and resolve [a, b, c].
     */
    static <T, E extends AsyncException> Async<List<T>, E> doAll(@NonNull final List<Async<T, E>> asyncs,
                                                                        @NonNull final List<T> results, final int index) {
        // Reached at once for an empty list, or after the last async has added its value.
        if (index >= asyncs.size()) {
            return Async.resolve(results);
        } else {
            return asyncs.get(index).then(new AsyncFilter<T, List<T>, E>() {
                @Override
                public Async<List<T>, E> filter(T t) {
                    results.add(t);
                    return doAll(asyncs, results, index + 1);
                }
            });
        }
    }

    /**
     * Synchronously join two asyncs together and produce a Tuple2, with the a value and b value in index 1 and 2
     * respectively.
     * @param a the first async
     * @param b the second async
     */
    public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(
            @NonNull final Async<TValue1, E> a, @NonNull final Async<TValue2, E> b) {
        // b's value is only read inside a's success filter, so a failure of a decides the outcome
        // before b is consulted.
        return a.then(new AsyncFilter<TValue1, Tuple2<TValue1, TValue2>, E>() {
            @Override
            public Async<Tuple2<TValue1, TValue2>, E> filter(final TValue1 tValue1) {
                return b.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
                    @Override
                    public Tuple2<TValue1, TValue2> filter(TValue2 tValue2) {
                        return Tuple2.of(tValue1, tValue2);
                    }
                });
            }
        });
    }

    /**
     * Synchronously join an async and a non-async value together into a Tuple2
     * @param value the value to be joined with the async
     * @param async the async
     */
    public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(
            @NonNull final TValue1 value, @NonNull final Async<TValue2, E> async) {
        return async.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
            @Override
            public Tuple2<TValue1, TValue2> filter(TValue2 tValue2) {
                return Tuple2.of(value, tValue2);
            }
        });
    }

    public abstract void done();

    public abstract void done(Callback<T, E> cb);

    @NonNull
    public static <T, E extends EOut, EOut extends AsyncException> Async<T, EOut> makeCovariant(@NonNull Async<T, E> a) {
        // Widens the error type only: E extends EOut, so each error passes through unchanged.
        return a.then(new ExceptionFilter<E, EOut>() {
            @Override
            public EOut filter(E e) {
                return e;
            }
        });
    }

    public abstract Async<T, E> callbackOn(Handler handler);
}
