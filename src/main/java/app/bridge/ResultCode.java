/*
 * Lists the outcome codes reported to page script; each one is exposed as a decimal string, with
 * its constant name as the message.
 */
package app.bridge;

import java.util.EnumMap;

import app.common.Result;

public enum ResultCode implements Result {
    OK(0),
    KEY_ALREADY_EXIST(3001),
    KEY_NOT_FOUND(3002),
    AUTH_ERROR(3003),
    KEY_ALREADY_EXIST2(3004),
    USER_CANCEL(3005),
    DEVICE_NOT_SUPPORT(3006),
    SAVE_KEYSTORE_ERROR(3007),
    DEVICE_LOCK_DISABLE(3008),
    LOAD_KEYSTORE_ERROR(3099),
    ERROR(5001),
    INVALID_PARAM(5005),
    OPERATION_CANCELED(5070);
    /**
     * Filled once in the static block with every constant, so getMessage's empty-string fallback
     * is never reached.
     */
    public static final EnumMap<ResultCode, String> labels = new EnumMap<>(ResultCode.class);
    public final int code;

    static {
        // The label that goes with each code is its name.
        for (ResultCode resultCode : values()) {
            labels.put(resultCode, resultCode.name());
        }
    }

    ResultCode(final int code) {
        this.code = code;
    }

    @Override
    public final String getCode() {
        // For example, AUTH_ERROR yields "3003" and OK yields "0".
        return String.valueOf(this.code);
    }

    @Override
    public final String getMessage() {
        final String label = ResultCode.labels
                .get(this);
        return (label != null) ? label : "";
    }
}
