package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * A failed API call: the HTTP status, the error code the server gave and the server's host.
 */
public class ApiException extends AsyncException {
    private final int mStatus;
    private final String mCode;
    private final String mHost;

    public ApiException(int status, String code, String host) {
        this(status, code, host, null);
    }

    public ApiException(int status, String code, String host, Throwable cause) {
        super(code + " (" + status + ") from " + host, cause);
        mStatus = status;
        mCode = code;
        mHost = host;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getCode() {
        return mCode;
    }

    public String getDomainId() {
        return mHost;
    }

    public boolean isClientError() {
        return mStatus >= 400 && mStatus < 500;
    }
}
