package app.bridge;

import java.util.EnumMap;

import command.ResultType;

public enum ResultCode implements ResultType {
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
    public static final EnumMap<ResultCode, String> labels = new EnumMap<>(ResultCode.class);
    public final int code;

    ResultCode(final int code) {
        this.code = code;
    }

    @Override
    public final String getCode() {
        return String.valueOf(this.code);
    }

    @Override
    public final String getLabel() {
        final String label = ResultCode.labels
                .get(this);
        return (label != null) ? label : "";
    }
}
