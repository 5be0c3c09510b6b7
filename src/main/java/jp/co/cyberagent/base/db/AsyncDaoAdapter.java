/*
 * Wraps each AbstractDao call in a DaoCall handed to Async.when. The database work therefore
 * happens inside the callable rather than when the method is called. DaoCall turns a SQLException
 * into an error on the left instead of letting it propagate.
 */
package jp.co.cyberagent.base.db;

import android.database.SQLException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AsyncCallable;

/**
 * The calls of a table as Asyncs; a database error rejects with 500 "io.exception".
 */
public class AsyncDaoAdapter<T extends DaoEntity> {
    private final AbstractDao mDao;

    public AsyncDaoAdapter(AbstractDao dao) {
        mDao = dao;
    }

    public Async<Void, ApiException> insert(final List<T> entities) {
        return Async.when(new DaoCall<Void>() {
            @Override
            Void run() {
                // No transaction is used, so a failure partway leaves the earlier entities
                // inserted.
                for (T entity : entities) {
                    mDao.insert(entity);
                }
                return Async.VOID;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Async<LinkedHashMap<Long, T>, ApiException> readAll() {
        return Async.when(new DaoCall<LinkedHashMap<Long, T>>() {
            @Override
            LinkedHashMap<Long, T> run() {
                // Unchecked: the values are whatever the dao's deserialize returned, never checked
                // against T.
                return (LinkedHashMap<Long, T>) mDao.readAll();
            }
        });
    }

    public Async<Void, ApiException> delete(final Collection<Long> rowIds) {
        return Async.when(new DaoCall<Void>() {
            @Override
            Void run() {
                mDao.delete(rowIds);
                return Async.VOID;
            }
        });
    }

    /**
     * Subclasses provide run(); call() adapts its return value or failure into an Either.
     */
    private abstract static class DaoCall<R> implements AsyncCallable<R, ApiException> {
        abstract R run();

        @Override
        public Either<R, ApiException> call() {
            // Only SQLException is caught; any other runtime exception still escapes call().
            try {
                return Either.right(run());
            } catch (SQLException e) {
                return Either.left(new ApiException(500, "io.exception", "localhost", e));
            }
        }
    }
}
