/*
 * Loads four display strings from resources once and keeps a map of certificate entries by id.
 * selectSigner writes these strings into entries and fills the map.
 */
package app.signer;

import android.content.Context;

import com.pelvovan.beepay.R;

import model.CertEntry;

import java.util.HashMap;

public final class CertStrings {
    public final HashMap<Long, CertEntry> certsById = new HashMap<>();
    public final String certLabel;
    public final String certDescription;
    public final String certNote;
    public final String appCertLabel;

    public CertStrings(Context context) {
        this.certLabel = context.getString(R.string.cert_label_software);
        this.certDescription = context.getString(R.string.cert_description_software);
        this.certNote = context.getString(R.string.cert_note_software);
        this.appCertLabel = context.getString(R.string.cert_label_app);
    }

    /**
     * Returns null for any id that no selectSigner call has recorded.
     */
    public final CertEntry getCertById(long id) {
        return this.certsById.get(Long.valueOf(id));
    }
}
