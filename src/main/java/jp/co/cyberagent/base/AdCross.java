/*
 * Fetches cross-promotion ads through its own ApiEndpoint, as an Async that resolves with one ad
 * for a placement id or with a list for several ids. create makes the instance to register with
 * Base's builder, and to looks the registered instance up through getPlugin.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiEndpoint;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;

/**
 * AdCross plugin: cross-promotion ads of the ad server, by placement id.
 */
@Deprecated
public class AdCross extends Plugin {

	private final ApiEndpoint mApi = new ApiEndpoint();

	private AdCross() {
	}

	@NonNull
	public static AdCross create() {
		return new AdCross();
	}

	@NonNull
	public static AdCross to() {
		return getPlugin(AdCross.class);
	}

	public Async<AdCrossAd, ApiException> getAd(final String pid) {
		return ApiAsync.when(mApi.request("GET", "adcross/ad?pid=" + encode(pid), null, AdCrossAd.class));
	}

	/**
	 * The ads of pids, in their order.
	 */
	public Async<List<AdCrossAd>, ApiException> getAds(final List<String> pids) {
		// The pids are joined with commas and then encoded as a whole, so each comma is sent as
		// %2C; for example, ["a","b"] becomes pids=a%2Cb.
		return ApiAsync.when(mApi.request("GET", "adcross/ads?pids=" + encode(TextUtils.join(",", pids)), null, AdCrossAdBulk.class))
				.then(new Filter<AdCrossAdBulk, List<AdCrossAd>>() {
					@Override
					public List<AdCrossAd> filter(final AdCrossAdBulk bulk) {
						return bulk.results;
					}
				});
	}

	private static String encode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
