/*
 * Compares entries on one date field fixed at construction; the flags are final, so an instance
 * keeps one order throughout a sort.
 */
package app.cert;

import java.util.Comparator;
import java.util.Date;

import model.CertEntry;

/**
 * Orders certificate summaries for the signer selection: by the end of validity (nta) or, without
 * orderByNta, by its start (ntb); newest first unless orderAsc. A missing date sorts as the oldest.
 */
public final class CertComparator implements Comparator<CertEntry> {
    public final boolean orderByNta;
    public final boolean orderAsc;

    public CertComparator(boolean orderByNta, boolean orderAsc) {
        this.orderByNta = orderByNta;
        this.orderAsc = orderAsc;
    }

    @Override
    public final int compare(CertEntry a, CertEntry b) {
        Date da = orderByNta ? a.notAfter : a.notBefore;
        Date db = orderByNta ? b.notAfter : b.notBefore;
        long ta = da == null ? Long.MIN_VALUE : da.getTime();
        long tb = db == null ? Long.MIN_VALUE : db.getTime();
        // Two missing dates compare as equal. E.g. ta 100 and tb 200 give -1, which the default
        // descending order turns into 1, so b sorts first.
        int c = Long.compare(ta, tb);
        return orderAsc ? c : -c;
    }
}
