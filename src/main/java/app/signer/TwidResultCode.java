/*
 * Lists the outcomes of the TWID calls as plain constants: OK first, then failures about
 * installation, parameters, app name, token, certificate and signing time, ending with
 * GENERAL_ERROR and APP_OUT_OF_DATE.
 */
package app.signer;

import java.util.EnumMap;

/**
 * Result codes with no numeric value; codeMap is a shared static EnumMap keyed by them and starts
 * empty.
 */
public enum TwidResultCode {
    /**
     * 成功
     */
    OK,

    TWID_NOT_INSTALLED,

    /**
     * 调用接口传的参数错误
     */
    PARAM_INVALID,

    PLAINTEXT_ABSENT,

    /**
     * 获取appname失败
     */
    APPNAME_UNAVAILABLE,

    /**
     * 获取token失败
     */
    TOKEN_UNAVAILABLE,

    /**
     * appname无效
     */
    APPNAME_INVALID,

    /**
     * token无效
     */
    TOKEN_INVALID,

    /**
     * token过期
     */
    TOKEN_EXPIRED,

    /**
     * token未知错误
     */
    TOKEN_UNKNOWN_ERROR,

    /**
     * 证书未申请成功
     */
    CERT_NOT_APPLIED,

    CERT_UNAVAILABLE,

    SIGNING_TIME_UNAVAILABLE,

    /**
     * 其他错误
     */
    GENERAL_ERROR,

	APP_OUT_OF_DATE;


    /**
     * The map is raw-typed, but EnumMap still throws ClassCastException on a put whose key is not
     * a TwidResultCode.
     */
    public static final EnumMap codeMap = new EnumMap(TwidResultCode.class);

}
