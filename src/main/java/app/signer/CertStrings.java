package app.signer;

import android.content.Context;

import model.CertEntry;

import java.util.HashMap;

/**
 * Labels are read once from resources. certsById is filled by selectSigner and never cleared here,
 * so entries from earlier selections remain.
 */
public final class CertStrings {
    public final HashMap<Long, CertEntry> certsById = new HashMap<>();
    public final String certLabel;
    public final String certDescription;
    public final String certNote;
    public final String appCertLabel;

    public CertStrings(Context context) {
        this.certLabel = context.getString(2131820835);
        this.certDescription = context.getString(2131820829);
        this.certNote = context.getString(2131820832);
        this.appCertLabel = context.getString(2131820834);
    }

    /**
     * Returns null for an id not yet registered.
     */
    public final CertEntry getCertById(long id) {
        return this.certsById.get(Long.valueOf(id));
    }
}
