/*
 * Base type for services. The package-private create and start forward to the overridable onCreate
 * and onStart, whose defaults do nothing and resolve at once. Context, Base and settings are
 * looked up through Base.to() on each call rather than kept in fields.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

/**
 * lib-baseの中で各サービスの基底となるクラスです。
 */
public abstract class Plugin {

	@NonNull
	protected static <T extends Plugin> T getPlugin(@NonNull Class<T> pluginType) {
		// Looks up the registered instance of the given type through Base.to().
		return Base.to().getPlugin(pluginType);
	}

	protected static <T> void callback(Callback<T, ApiException> callback, Either<T, ApiException> either) {
		if (callback != null) {
			// Passes either.right() as the result and either.left() as the error; a null callback
			// skips delivery.
			callback.onResult(either.right(), either.left());
		}
	}

	void create(Context context, Base base) {
		this.onCreate(context, base);
	}

	@NonNull
	protected void onCreate(Context context, Base base) {
	}

	Async<Void, AsyncException> start(Context context, Base base) {
		return this.onStart(context, base);
	}

	@NonNull
	protected Async<Void, AsyncException> onStart(Context context, Base base) {
		return Async.resolveVoid();
	}

	protected void onExecuteTask(Object dto) {
	}

	@NonNull
	protected Context getContext() {
		return Base.to().getContext();
	}

	@NonNull
	protected Base getBase() {
		return Base.to();
	}

	@NonNull
	protected BaseSettings getSettings() {
		return Base.to().getSettings();
	}

}
