/*
 * Lists the numeric result codes sent back to callers and converts them both ways. Each constant
 * carries a distinct int: getCode gives it as decimal text, and fromCode maps text back to a
 * constant. getMessage looks up the shared MESSAGES map by constant.
 */
package app.signer;

import java.util.EnumMap;

import app.common.Result;

public enum ResultCode implements Result {
    OK(0),
    ERROR(5001),
    INVALID_PARAM(5005),
    OPERATION_CANCELED(5070),
    UNAUTHORIZED_WEBCOM(2001),
    INVALID_TRUST_TOKEN(2002),
    SERVER_TIME_UNAVAILABLE(2003),
    UNAUTHORIZED_DOMAIN(2004),
    TEMPLATE_UNAVAILABLE(2005),
    PHONE_PERMISSION_NOT_GRANTED(2006),
    BIOMETRIC_ITEM_AREADY_EXIST(3101),
    BIOMETRIC_ITEM_NOT_FOUND(3102),
    BIOMETRIC_AUTH_FAIL(3103),
    BIOMETRIC_LOAD_NOT_ALLOWED(3104),
    BIOMETRIC_USER_CANCEL(3105),
    BIOMETRIC_DEVICE_BIO_NOT_ENABLE(3106),
    BIOMETRIC_SAVE_FAIL(3107),
    BIOMETRIC_DEVICE_AUTH_NOT_ENABLE(3108),
    BIOMETRIC_DEVICE_CHECK(3109),
    CERT_NOT_FOUND(5010),
    CERT_ID_NOT_MATCH(5011),
    INVALID_CERT(5040),
    STORE_CERT_ERROR(5110),
    IMPORT_CERT_ERROR(5111),
    LOAD_CERT_ERROR(5112),
    DELETE_CERT_ERROR(5113),
    PASSWORD_INVALID(5071),
    KEY_LOCKED(5073),
    KEY_ERASED(5074),
    CERT_NO_PASSWORD(5120),
    CHANGE_PASSWORD_ERROR(5121),
    INVALID_KEY_BITS(5301),
    UNMATCHED_KEY(5060),
    GEN_KEY_ERROR(5065),
    GEN_KEY_IN_HARDWARE_ERROR(5077),
    EXISTENT_KEY(5101),
    STORE_KEY_ERROR(5102),
    LOAD_KEY_ERROR(5103),
    SIGN_ERROR(5061),
    SIGNER_NOT_SELECTED(5067),
    NOT_BOUND_KEY_IRREVERSIBLE_ERROR(5075),
    BOUND_KEY_IRREVERSIBLE_ERROR(5076),
    P7_VERIFY_ERROR(6601),
    P7_VERIFY_CERT_VERIFY_ERROR(6602),
    P7_VERIFY_NO_SIGNER_CERT(6603),
    P7_VERIFY_NO_DATA(6604),
    P7_VERIFY_NO_ROOT_CERT(6605),
    P7_VERIFY_CERT_CHAIN_INVALID(6606),
    P7_VERIFY_SIGNER_NOT_SELECTED(6607);

    /**
     * Starts empty, so getMessage returns "" for any constant without an entry. The map is public
     * and mutable.
     */
    public static final EnumMap<ResultCode, String> MESSAGES = new EnumMap<>(ResultCode.class);
    public final int code;

    ResultCode(int i) {
        this.code = i;
    }

    @Override // app.common.Result
    public final String getCode() {
        // For example, CERT_NOT_FOUND gives "5010".
        return String.valueOf(this.code);
    }

    @Override // app.common.Result
    public final String getMessage() {
        String str = MESSAGES.get(this);
        return str != null ? str : "";
    }

    /**
     * Returns null for text that is not a plain integer, such as null, " 5010" or "abc", and for
     * unused numbers such as "9999". Because every code is distinct, the search finds at most one
     * match. For example, "5010" and "+5010" both give CERT_NOT_FOUND.
     */
    public static ResultCode fromCode(String str) {
        try {
            int parseInt = Integer.parseInt(str);
            for (ResultCode resultCode : values()) {
                if (resultCode.code == parseInt) {
                    return resultCode;
                }
            }
            return null;
        } catch (NumberFormatException unused) {
            return null;
        }
    }
}
