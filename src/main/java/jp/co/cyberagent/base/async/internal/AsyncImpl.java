/*
 * Builds a lazy Async chain out of nested callables. Each then() wraps the previous AsyncImpl's
 * call() in a new AsyncImpl, so calling the last one runs every earlier step in order on one
 * thread. done() submits that call to a shared thread pool and passes the resulting Either to the
 * callback. The callback runs on the handler's thread if callbackOn supplied one, otherwise on the
 * worker thread. Steps that return another Async are run inline through run(), which expects that
 * Async to be an AsyncImpl.
 */
package jp.co.cyberagent.base.async.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.ExceptionFilter;
import jp.co.cyberagent.base.async.Filter;

/**
 * A lazy Async: nothing runs until done(), which runs the whole chain on a worker thread.
 */
public class AsyncImpl<T, E extends AsyncException> extends Async<T, E> implements AsyncCallable<T, E> {
    /**
     * Shared by every AsyncImpl. A cached pool starts a new thread when none is idle, so separate
     * done() calls do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AsyncCallable<T, E> mCallable;
    /**
     * Null unless callbackOn set it. When set, delivery is posted to this handler instead of
     * running on the pool thread.
     */
    private final Handler mHandler;

    public AsyncImpl(@NonNull AsyncCallable<T, E> callable) {
        this(callable, null);
    }

    private AsyncImpl(AsyncCallable<T, E> callable, Handler handler) {
        mCallable = callable;
        mHandler = handler;
    }

    @Override
    public Either<T, E> call() {
        return mCallable.call();
    }

    /**
     * Runs another Async of this chain in the calling thread.
     */
    private static <T, E extends AsyncException> Either<T, E> run(Async<T, E> async) {
        // The cast means an Async of another class would throw ClassCastException here. The nested
        // chain runs on the current thread, not a new one.
        return ((AsyncImpl<T, E>) async).call();
    }

    @NonNull
    @Override
    public <TOut> Async<TOut, E> then(@NonNull final Filter<T, TOut> f) {
        return new AsyncImpl<>(new AsyncCallable<TOut, E>() {
            @Override
            public Either<TOut, E> call() {
                // Runs the whole earlier chain first, then converts its result side through f.
                return AsyncImpl.this.call().mapRight(f);
            }
        });
    }

    @NonNull
    @Override
    public <TOut, EOut extends AsyncException> Async<TOut, EOut> then(@NonNull final BiFilter<T, E, Async<TOut, EOut>> f) {
        return new AsyncImpl<>(new AsyncCallable<TOut, EOut>() {
            @Override
            public Either<TOut, EOut> call() {
                Either<T, E> either = AsyncImpl.this.call();
                // f receives both sides, so it also runs after an error and chooses the next Async
                // itself. Its error type may differ from E.
                return run(f.filter(either.right(), either.left()));
            }
        });
    }

    @NonNull
    @Override
    public <TOut> Async<TOut, E> then(@NonNull final AsyncFilter<T, TOut, E> f) {
        return new AsyncImpl<>(new AsyncCallable<TOut, E>() {
            @Override
            public Either<TOut, E> call() {
                Either<T, E> either = AsyncImpl.this.call();
                // On an error, f is skipped and the same error is rebuilt with the new result
                // type, so later steps see that failure.
                return either.isRight() ? run(f.filter(either.right())) : Either.<TOut, E>left(either.left());
            }
        });
    }

    @NonNull
    @Override
    public Async<Void, E> then(@NonNull final Consumer<T> f) {
        return then(new Filter<T, Void>() {
            @Override
            public Void filter(T t) {
                f.consume(t);
                // A consumer produces no value, so this step yields the shared VOID.
                return VOID;
            }
        });
    }

    @NonNull
    @Override
    public <EOut extends AsyncException> Async<T, EOut> then(@NonNull final ExceptionFilter<E, EOut> f) {
        return new AsyncImpl<>(new AsyncCallable<T, EOut>() {
            @Override
            public Either<T, EOut> call() {
                return AsyncImpl.this.call().mapLeft(new Filter<E, EOut>() {
                    @Override
                    public EOut filter(E e) {
                        return f.filter(e);
                    }
                });
            }
        });
    }

    @Override
    public void done() {
        done(null);
    }

    @Override
    public void done(final Callback<T, E> cb) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The chain runs even when no callback is given, so its side effects still happen.
                final Either<T, E> either = call();
                if (cb == null) {
                    return;
                }
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(either.right(), either.left());
                    }
                };
                if (mHandler != null) {
                    mHandler.post(deliver);
                } else {
                    deliver.run();
                }
            }
        });
    }

    @Override
    public Async<T, E> callbackOn(Handler handler) {
        // Keeps the same callable and changes only where the result is delivered. Only done() on
        // the returned Async uses the handler; this instance is unchanged.
        return new AsyncImpl<>(mCallable, handler);
    }
}
