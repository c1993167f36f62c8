/*
 * Holds one stored certificate with everything needed to use it: identity and DN fields, validity
 * dates, the link to a web or app, and error counters. It also carries the password and device
 * binding state, and the key material as either a software key set or a key store alias. Fields
 * with no value start at -1, false or null until filled.
 */
package model;

import java.util.Date;

/**
 * 憑證的細部資訊，即 certs 資料表的一列（欄位名稱見 CertDatabase.getCert）。
 */
public final class CertDetail {
    /** Row _id; negative while the cert was never stored. */
    public long id = -1L;
    /** Plain user id (the table keeps its hash). */
    public String userId;
    /** A CertState value. */
    public int state;
    public String cn;
    /** Hex serial number. */
    public String sn;
    public String issdn;
    public String subdn;
    /** 0: without web/app, 1: belongs to the web/app appWebSn. */
    public int type;
    /** Negative means none. */
    public long appWebSn = -1L;
    public boolean registered;
    public String combinedn;
    /** Negative means none. */
    public int certLevel = -1;
    /** Negative means none. */
    public int authLevel = -1;
    /** Negative means none. */
    public int businessCode = -1;
    public String comNo;
    public String raName;
    public Date notBefore;
    public Date notAfter;
    public String chn;
    public String preAuth;
    public String certName;
    public int errTry;
    /** Negative disables the limit. */
    public int errLimit = -1;
    public Date errTime;
    public boolean eraseKey;
    /** Device binding version of the key password: 0 none, 1 or 2. */
    public int deviceBinding;
    /** Password cache mode (see AliasFactory.cacheModeOf). */
    public int pwdCached;
    public boolean pwdSet;
    /** Plain password, kept only in cache mode 2. */
    public String plainPwd;
    /** The PIN that opens the key set (derived from the password). */
    public String encPwd;
    /** Software key set (twcalib format); empty once erased or deleted. */
    public String key;
    /** DER of the certificate. */
    public byte[] cert;
    /** The certificate's subject alternative names (not a column: read from cert); null when none. */
    public String subjectAltName;
    public byte[] patternPwd;
    public String certClass;
    public long certKeyUsage;
    /** 0: software key set in key, 1: Android key store under keyLabel. */
    public int keyStore;
    public String keyLabel;
    /** Biometric item sealed under the cert's key store key. */
    public byte[] bioItem;

    /** The key password is bound to a device feature version. */
    public final boolean usesDeviceKey() {
        // Binding versions 1 and 2 both count, and 0 does not.
        return deviceBinding > 0;
    }

    @Override
    public String toString() {
        // Leaves out userId, plainPwd, encPwd, key, cert, patternPwd and bioItem. Printing a
        // detail therefore shows none of them.
        return "CertDetail{id=" + id + ", state=" + state + ", cn=" + cn + ", sn=" + sn + ", subdn=" + subdn
                + ", issdn=" + issdn + ", type=" + type + ", comNo=" + comNo + ", certName=" + certName
                + ", ntb=" + notBefore + ", nta=" + notAfter + ", errTry=" + errTry + ", errLimit=" + errLimit
                + ", deviceBinding=" + deviceBinding + ", pwdCached=" + pwdCached + ", pwdSet=" + pwdSet
                + ", keyStore=" + keyStore + ", keyLabel=" + keyLabel + "}";
    }
}
