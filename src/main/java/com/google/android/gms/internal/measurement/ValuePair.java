/*
 * Carries two untyped values whose meaning depends on kind; readers cast b_2 and c to what that
 * kind holds.
 */
package com.google.android.gms.internal.measurement;

import android.net.Uri;

import app.signer.SignService;

/**
 * A pair of values, picked by kind: 4 the result of making a CSR (b_2 the CSR in base64, c the
 * key set), 1 the browser picker's delegate (b_2 the URI to open, c the sign service that opens
 * it).
 */
public final class ValuePair {
    public final int kind;
    public Object b_2;
    public Object c;

    public ValuePair(int kind, boolean unused) {
        // The boolean is ignored, and b_2 and c start null until they are set after construction.
        this.kind = kind;
    }

    public ValuePair(SignService service, Uri uri) {
        this.kind = 1;
        this.c = service;
        this.b_2 = uri;
    }
}
