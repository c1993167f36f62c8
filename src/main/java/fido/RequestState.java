package fido;

import logging.Logger2;
import logging.LoggerFactory;

/**
 *
 * RequestData 的實作，保存 appName、tokenValue、challenge、signingData 與 keyType。
 *
 */
public final class RequestState implements RequestData {

    /**
     * Fields stay null until assigned, and keyType defaults to 0.
     */
    public String appName;
    public String tokenValue;
    public String challenge;
    public String signingData;
    public int keyType;
    /** The device's vendor, the core's version and the auth IV used without a web company. */
    public String vendor;
    public String componentVersion;
    public String defaultAuthIV;

    public static final Logger2 log = LoggerFactory.getLogger(RequestState.class);

}
