package jp.co.cyberagent.base.bridge.dto;

/**
 * A failed consume as the game gets it, with the purchase it was about.
 */
public class PurchaseException extends BridgeException {
    public String tid;

    public String purchaseData;
}
