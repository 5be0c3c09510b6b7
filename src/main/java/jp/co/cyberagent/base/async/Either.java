package jp.co.cyberagent.base.async;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An Either can either be a left or a right value. This is used as a convention for output to often be
 * { result, error }
 */
public final class Either<TRight, TLeft> {
    /**
     * Exactly one of mLeft and mRight is non-null, and isLeft and isRight rely on this. The type
     * parameters are ordered right first, opposite to the field order.
     */
    private final TLeft mLeft;
    private final TRight mRight;

    /**
     * Rejects both-null and both-set, so each instance holds exactly one side.
     */
    private Either(TLeft left, TRight right) {
        checkArguments(left, right);
        mLeft = left;
        mRight = right;
    }

    private void checkArguments(TLeft left, TRight right) {
        checkNullity(left, right);
        checkNonNullity(left, right);
    }
    private static <TRight, TLeft> void checkNonNullity(TLeft left, TRight right) {
        if (left != null && right != null) {
            throw new IllegalArgumentException("Both left and right has value for Either constructor (left:" + left + ", right:" + right + ")");
        }
    }

    private static <TRight, TLeft> void checkNullity(TLeft left, TRight right) {
        if (left == null && right == null) {
            throw new IllegalArgumentException("Both left and right is null for Either constructor");
        }
    }

    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> right(@NonNull TRight right) {
        // A null right throws IllegalArgumentException, because the left side is null too.
        return new Either<TRight, TLeft>(null, right);
    }

    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> left(@NonNull TLeft left) {
        return new Either<TRight, TLeft>(left, null);
    }

    @Nullable
    public TRight right() {
        return mRight;
    }

    @Nullable
    public TLeft left() {
        return mLeft;
    }

    public boolean isRight() {
        return mRight != null;
    }

    public boolean isLeft() {
        return mLeft != null;
    }

    /**
     * @param left the value to be put into a left if non-null
     * @param right the value to be put into right if non-null and left is null
     * @return a left if left is non-null, a right if left is null and right is non-null, otherwise an illegal-argument
     */
    @NonNull
    public static <TRight, TLeft> Either<TRight, TLeft> leftFavored(
            @Nullable final TLeft left, @Nullable final TRight right) {
        Either<TRight, TLeft> ret;
        if (left != null) {
            ret = Either.left(left);
        } else if (right != null) {
            ret = Either.right(right);
        } else {
            throw new IllegalArgumentException("Both left and right is null");
        }

        return ret;
    }

    @NonNull
    public <TRightOut> Either<TRightOut, TLeft> mapRight(@NonNull Filter<TRight, TRightOut> filter) {
        // A left passes through unchanged via the identity filter.
        return map(Either.<TLeft>unit(), filter);
    }

    @NonNull
    public <TRightOut> Either<TRightOut, TLeft> mapRight(@NonNull EitherFilter<TRight, TRightOut, TLeft> filter) {
        // The filter may itself return a left, which turns a success into a failure.
        if (isRight()) {
            return filter.filter(right());
        } else {
            return Either.left(left());
        }
    }

    @NonNull
    public <TLeftOut> Either<TRight, TLeftOut> mapLeft(@NonNull Filter<TLeft, TLeftOut> filter) {
        return map(filter, Either.<TRight>unit());
    }

    @NonNull
    public <TRightOut, TLeftOut> Either<TRightOut, TLeftOut> map(@NonNull Filter<TLeft, TLeftOut> leftFilter, @NonNull Filter<TRight, TRightOut> rightFilter) {
        // If the chosen filter returns null, building the new Either throws
        // IllegalArgumentException.
        if (isRight()) {
            return Either.right(rightFilter.filter(right()));
        } else {
            return Either.left(leftFilter.filter(left()));
        }
    }

    // a filter that returns its input
    @NonNull
    public static <TBoth> Filter<TBoth, TBoth> unit() {
        return new Filter<TBoth, TBoth>() {
            @Override
            public TBoth filter(TBoth tBoth) {
                return tBoth;
            }
        };
    }

    @Override
    public String toString() {
        return isRight() ? "right(" + right() + ")" : "left(" + left() + ")";
    }
}
