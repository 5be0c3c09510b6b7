/*
 * Holds a string constant naming the C2D message permission.
 */
package jp.co.cyberagent.base.deka;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.nsplay.ags.android.permission.C2D_MESSAGE";
	}
}
