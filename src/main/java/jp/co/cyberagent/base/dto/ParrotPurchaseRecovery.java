package jp.co.cyberagent.base.dto;

/**
 * A purchase the store holds that was never consumed.
 */
public class ParrotPurchaseRecovery extends ParrotPurchaseDataSignature {
}
