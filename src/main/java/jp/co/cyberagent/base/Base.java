/*
 * Holds the process-wide current instance, which Builder.create sets, along with the Context,
 * Environment, debug flag and BaseSettings that plugins read. create first calls each plugin's
 * create synchronously, in the order the plugins were added. It then chains the settings load and
 * each plugin's start, one after another, in a single Async. mStarted becomes true only when no
 * step reported an error, and the callback gets the chain's outcome. Plugins find each other
 * through getPlugin, which returns the first registered match.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.util.BLog;

/**
 * Sets up the plugins and holds what they share. Base.with(context).plugin(...).create(callback)
 * makes the current instance.
 */
public class Base {

	private static final String TAG = Base.class.getSimpleName();

	public enum Environment {
		PRODUCT, STAGING
	}

	/**
	 * Volatile, so to and isSetup see the instance that create set, even from another thread.
	 */
	private static volatile Base sInstance;

	private final Context mContext;
	private final List<Plugin> mPlugins;
	private final Environment mEnvironment;
	private final boolean mDebug;
	private final BaseSettings mSettings = new BaseSettings(this);
	/**
	 * Volatile, because the start chain sets it while isSetup may read it from any thread.
	 */
	private volatile boolean mStarted;

	private Base(Builder builder) {
		mContext = builder.mContext;
		mPlugins = builder.mPlugins;
		mEnvironment = builder.mEnvironment;
		mDebug = builder.mDebug;
	}

	@NonNull
	public static Builder with(@NonNull Context context) {
		// Only the application context is kept, whichever context the caller passes.
		return new Builder(context.getApplicationContext());
	}

	public static Base to() {
		return sInstance;
	}

	/**
	 * True once the current Base started all its plugins without an error.
	 */
	public static boolean isSetup() {
		final Base base = sInstance;
		return base != null && base.mStarted;
	}

	/**
	 * The registered plugin that is an instance of type; null when none is.
	 */
	public <T> T getPlugin(@NonNull Class<T> type) {
		// The first match in registration order wins; for example, getPlugin(Plugin.class) returns
		// the first plugin added.
		for (Plugin plugin : mPlugins) {
			if (type.isInstance(plugin)) {
				return type.cast(plugin);
			}
		}
		return null;
	}

	public Context getContext() {
		return mContext;
	}

	public BaseSettings getSettings() {
		return mSettings;
	}

	public Environment getEnvironment() {
		return mEnvironment;
	}

	public String getAdvertisingId() {
		return mSettings.mAdvertisingId;
	}

	public boolean isDebug() {
		return mDebug;
	}

	private void loadSettings() {
		// System.getProperty returns null when http.agent is unset, and that null is stored as it
		// is.
		mSettings.mUserAgent = System.getProperty("http.agent");
		try {
			// On an IOException the advertising id stays null, and the plugins still start.
			mSettings.mAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
		} catch (IOException e) {
			BLog.d(TAG, e);
		}
	}

	/**
	 * Starts plugin after the ones before it, whatever their outcome; the first error is kept.
	 */
	private Async<Void, AsyncException> startAfter(Async<Void, AsyncException> previous, final Plugin plugin) {
		return previous.then(new BiFilter<Void, AsyncException, Async<Void, AsyncException>>() {
			@Override
			public Async<Void, AsyncException> filter(Void result, final AsyncException error) {
				return plugin.start(mContext, Base.this).then(new BiFilter<Void, AsyncException, Async<Void, AsyncException>>() {
					@Override
					public Async<Void, AsyncException> filter(Void started, AsyncException startError) {
						// Example: with plugins A, B and C where A and C fail, all three still
						// start, and the chain rejects with A's error.
						final AsyncException first = error != null ? error : startError;
						return first == null ? Async.<AsyncException>resolveVoid() : Async.<Void, AsyncException>reject(first);
					}
				});
			}
		});
	}

	public static class Builder {
		private final Context mContext;
		private final List<Plugin> mPlugins = new ArrayList<>();
		private Environment mEnvironment = Environment.PRODUCT;
		private boolean mDebug;

		private Builder(Context context) {
			mContext = context;
		}

		@NonNull
		public Builder plugin(@NonNull Plugin plugin) {
			mPlugins.add(plugin);
			return this;
		}

		@NonNull
		public Builder setEnvironment(@NonNull Environment environment) {
			mEnvironment = environment;
			return this;
		}

		@NonNull
		public Builder setDebug(boolean debug) {
			mDebug = debug;
			return this;
		}

		/**
		 * Makes the new Base current, creates each plugin, then starts them one after another off
		 * the calling thread; callback gets the first error, or none once all started.
		 */
		public void create(final Callback<Void, AsyncException> callback) {
			final Base base = new Base(this);
			// Set before any plugin is created, so Base.to already returns this base inside each
			// plugin's create and start, even though isSetup stays false until the chain finishes.
			sInstance = base;
			for (Plugin plugin : mPlugins) {
				plugin.create(mContext, base);
			}
			Async<Void, AsyncException> started = Async.<AsyncException>resolveVoid().then(new Consumer<Void>() {
				@Override
				public void consume(Void aVoid) {
					// Settings load inside the chain, before any plugin starts, so a plugin's
					// start can read the user agent and advertising id.
					base.loadSettings();
				}
			});
			for (Plugin plugin : mPlugins) {
				started = base.startAfter(started, plugin);
			}
			started.then(new Consumer<Void>() {
				@Override
				public void consume(Void aVoid) {
					base.mStarted = true;
				}
			}).done(callback);
		}
	}
}
