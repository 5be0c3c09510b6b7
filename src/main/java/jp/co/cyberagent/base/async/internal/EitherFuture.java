/*
 * Holds a single Either that may be set from any thread. set() stores the value and opens the
 * latch, and get() waits for the latch, retrying through interrupts.
 */
package jp.co.cyberagent.base.async.internal;

import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.base.async.Either;

/**
 * Holds one Either, set from any thread; get() blocks until it is set.
 */
public class EitherFuture<T, E> {
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile Either<T, E> mValue;

    public void set(Either<T, E> value) {
        mValue = value;
        mLatch.countDown();
    }

    public Either<T, E> get() {
        boolean interrupted = false;
        while (true) {
            try {
                mLatch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Interrupts are swallowed while waiting but not lost: the flag is restored before
        // returning.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }
}
