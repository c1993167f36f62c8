/*
 * Maps between the stored state numbers 1 to 11 and named states. The static block fills BY_CODE
 * by value, and of looks a number up there.
 */
package model;

/**
 * 憑證狀態；value 為資料庫 certs.state 欄位所存的數值。
 */
public enum CertState {
    NOCERT(1),
    PENDING(2),
    VALID(3),
    EXPIRED(4),
    REVOKED(5),
    /** Legacy state; version 3 of the database moves it to DELETED. */
    REMOVED(6),
    SUSPENDED(7),
    DELETED(8),
    LOCKED(9),
    ERASED(10),
    IRREVERSIBLE(11);

    /** Index = stored value; index 0 is unused. */
    public static final CertState[] BY_CODE = new CertState[12];

    static {
        for (CertState s : values()) {
            BY_CODE[s.value] = s;
        }
    }

    public final int value;

    CertState(int value) {
        this.value = value;
    }

    /** Returns null for a value that is no state. */
    public static CertState of(int value) {
        // 0, negative values and values of 12 or more give null.
        return value > 0 && value < BY_CODE.length ? BY_CODE[value] : null;
    }
}
