/*
 * SelectSignerExTask hands one to CertSelector.selectSigner for choosing a certificate.
 */
package app.signer;

import java.util.List;

import callbacks.ResultCallback;

/**
 * Lets the user choose among the data on the UI thread; the choice goes to the callback.
 */
public interface ResultListener {
    void dispatch(List data, ResultCallback state);
}
