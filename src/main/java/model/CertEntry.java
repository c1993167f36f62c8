/*
 * Summarizes one certificate for lists and choosers, and its subclass tells the kind:
 * CertWithoutPwd for type 0 and AppCertInfo for the rest. isValid combines the stored state with
 * the validity dates. equals and hashCode treat entries as the same row only when both the id and
 * the exact class match.
 */
package model;

import java.util.Date;

/**
 * 憑證的摘要資訊（certs_with_app 的一列）；type 0 為 CertWithoutPwd，其餘為 AppCertInfo。
 */
public abstract class CertEntry {
    /** Row _id of the certs table. */
    public long id = -1L;
    public String userId;
    public int state;
    public String cn;
    public String issdn;
    public String subdn;
    public Date notBefore;
    public Date notAfter;
    public boolean pwdSet;
    public String certClass;
    public long certKeyUsage;
    /** The label shown in the chooser (set by CertSelector.selectSigner). */
    public String label;

    /**
     * A cert in a usable state (not NOCERT, DELETED, LOCKED, ERASED, IRREVERSIBLE, REVOKED) whose
     * validity period holds now.
     */
    public final boolean isValid() {
        // A state value unknown to CertState gives null, which is not in the rejected list below.
        // PENDING, EXPIRED, SUSPENDED and REMOVED are not rejected either, so only the dates
        // decide for them.
        CertState s = CertState.of(state);
        if (s == CertState.NOCERT || s == CertState.DELETED || s == CertState.LOCKED
                || s == CertState.ERASED || s == CertState.IRREVERSIBLE || s == CertState.REVOKED) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Both bounds are inclusive, and a null date leaves that side open. With notAfter at
        // 10:00:00.000, a check at exactly that millisecond still passes.
        return (notBefore == null || notBefore.getTime() <= now) && (notAfter == null || now <= notAfter.getTime());
    }

    /** 0 for a cert without a password (CertWithoutPwd), 1 for an app's cert (AppCertInfo). */
    public final int getType() {
        // Any subclass other than CertWithoutPwd gives 1.
        return this instanceof CertWithoutPwd ? 0 : 1;
    }

    /** The code shown for the cert in the chooser: its class. */
    public final String getCode() {
        return certClass;
    }

    /** The name shown for the cert: its common name. */
    public final String getName() {
        return cn;
    }

    @Override
    public boolean equals(Object o) {
        // The same id in an AppCertInfo and a CertWithoutPwd is not equal, because the exact
        // classes must match too.
        return o instanceof CertEntry && ((CertEntry) o).id == id && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does. Equal entries share an id,
        // so they share this hash.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", state=" + state + ", cn=" + cn + ", subdn=" + subdn
                + ", issdn=" + issdn + ", ntb=" + notBefore + ", nta=" + notAfter + ", certClass=" + certClass + "}";
    }
}
