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

    public static final Logger2 log = LoggerFactory.getLogger(RequestState.class);

}
