package jp.co.cyberagent.base.deka;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.Plugin;

/**
 * DekaGraph plugin; it starts with Base and does nothing more in this SDK.
 */
public class DekaGraph extends Plugin {

	private DekaGraph() {
	}

	@NonNull
	public static DekaGraph create(@NonNull Context context) {
		return new DekaGraph();
	}
}
