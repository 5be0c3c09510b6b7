package jp.co.cyberagent.base.parrot.util;

import java.io.IOException;
import java.util.Map;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * A purchase the store made: its purchase data JSON, as signed, and the store's signature.
 */
public class Purchase {
	private String mOriginalJson;
	private String mSignature;
	private String mToken;
	private String mDeveloperPayload;

	public Purchase(String purchaseData, String signature) throws IOException {
		final Map<?, ?> data = JsonUtil.toObject(purchaseData, Map.class);
		mOriginalJson = purchaseData;
		mSignature = signature;
		mToken = (String) data.get("purchaseToken");
		mDeveloperPayload = (String) data.get("developerPayload");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * The tid the purchase was asked with.
	 */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
