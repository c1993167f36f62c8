/*
 * Holds a key between CSR creation and the arrival of its certificate. It carries the same
 * password and device binding settings as CertDetail, and the key material as a software key set
 * or a key store label.
 */
package model;

/**
 * 暫存金鑰（temp_keys 資料表的一列）：產生 CSR 後、取得憑證前保存的金鑰。
 */
public final class CertRequest {
    /**
     * The row's number in temp_keys.
     */
    public long tempKeySn;
    /** Stored in the ubn column as given. */
    public String userId;
    /** The CN user id of the CSR; the table keeps its hash. */
    public String csrUserId;
    public String keyHash;
    /** Negative disables the limit. */
    public int errLimit = -1;
    public boolean eraseKey;
    /** Device binding version of the key password: 0 none, 1 or 2. */
    public int deviceBinding;
    /**
     * Cache mode of the password, the same values as CertDetail.pwdCached.
     */
    public int pwdCached;
    public boolean pwdSet;
    public String plainPwd;
    /** The PIN that opens the key set. */
    public String encPwd;
    /** Software key set (twcalib format); "" for a key in the key store (the column takes no null). */
    public String key = "";
    /** Base64 PKCS#10. */
    public String csr;
    public String certName;
    /** 0: software key set in key, 1: Android key store under keyLabel. */
    public int keyStore;
    public String keyLabel;

    public final boolean usesDeviceKey() {
        // Binding versions 1 and 2 both count, and 0 does not.
        return deviceBinding > 0;
    }

    @Override
    public String toString() {
        // Leaves out plainPwd, encPwd, key and csr, so logging a request shows none of them.
        return "CertRequest{tempKeySn=" + tempKeySn + ", userId=" + userId + ", csrUserId=" + csrUserId
                + ", keyHash=" + keyHash + ", errLimit=" + errLimit + ", eraseKey=" + eraseKey
                + ", deviceBinding=" + deviceBinding + ", pwdCached=" + pwdCached + ", pwdSet=" + pwdSet
                + ", certName=" + certName + ", keyStore=" + keyStore + ", keyLabel=" + keyLabel + "}";
    }
}
