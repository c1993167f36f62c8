package fido;

import i3.a_2;
import i3.b;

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

    public static final a_2 log = b.d(RequestState.class);

}
