package jp.co.cyberagent.base.bridge.dto;

/**
 * An error as the game gets it.
 */
public class BridgeException {
    public String domain;

    public int code;

    public String message;
}
