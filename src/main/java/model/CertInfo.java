/*
 * Carries the fields read from one X.509 certificate in plain form, with serial, subject CN, both
 * DNs, validity dates and the first policy notice number. Nothing here checks or parses them.
 */
package model;

import java.util.Date;

/**
 * 從 X.509 憑證解析出的欄位（見 CertSigner.parseCertInfo）。
 */
public final class CertInfo {
    /** Lowercase hex of even length. */
    public String serialNumber;
    /** First CN of the subject, or null. */
    public String userId;
    /** Issuer DN, "C=..." first. */
    public String issuer;
    /** Subject DN, "C=..." first. */
    public String subject;
    /**
     * Copied from the certificate's validity period.
     */
    public Date notBefore;
    public Date notAfter;
    /** First number of the policy notice, or null. */
    public String policyNumber;

    @Override
    public String toString() {
        return "CertInfo{sn=" + serialNumber + ", userId=" + userId + ", subject=" + subject + ", issuer=" + issuer
                + ", ntb=" + notBefore + ", nta=" + notAfter + ", policy=" + policyNumber + "}";
    }
}
