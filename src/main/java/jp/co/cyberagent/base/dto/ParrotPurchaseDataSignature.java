package jp.co.cyberagent.base.dto;

/**
 * A purchase as the game gets it: its data, its tid and the store's signature.
 */
public class ParrotPurchaseDataSignature extends Loggable {
	public String purchaseData;

	public String tid;

	public String signature;
}
