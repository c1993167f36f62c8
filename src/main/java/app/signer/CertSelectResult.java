/*
 * Holds a selection outcome: a Result handed to the superclass, or a value stored in field c.
 */
package app.signer;

import com.google.android.gms.internal.measurement.J3;

import app.common.Result;

public final class CertSelectResult extends J3 {
    public CertSelectResult(Result result) {
        super(result);
    }

    public CertSelectResult(Object value) {
        super(11, false);
        this.c = value;
    }
}
