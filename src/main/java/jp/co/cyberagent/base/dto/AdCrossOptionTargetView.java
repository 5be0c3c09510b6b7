package jp.co.cyberagent.base.dto;

/**
 * Where a creative's link opens, from its "target_view" option.
 */
@Deprecated
public enum AdCrossOptionTargetView {
	BROWSER("browser"),
	WEBVIEW("webview");

	private final String mValue;

	AdCrossOptionTargetView(String value) {
		mValue = value;
	}

	/**
	 * Null for null or an unknown value.
	 */
	public static AdCrossOptionTargetView of(String value) {
		for (AdCrossOptionTargetView view : values()) {
			if (view.mValue.equals(value)) {
				return view;
			}
		}
		return null;
	}
}
