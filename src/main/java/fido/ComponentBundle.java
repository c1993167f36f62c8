package fido;

import app.cert.CertManager;
import app.cert.filter.CertDatabase;
import app.signer.CertSelector;
import app.signer.CertStrings;
import app.signer.SignService;
import device.keys.CertKeyHolder;
import device.keys.TwcaLibHolder;
import device.keys.DeviceFeatureKeyProvider;
import inject.Supplier;
import l2.KeyStatusHolder;

import android.content.Context;



import java.util.HashSet;

/**
 * Holds the shared components as untyped fields. Callers cast each field to the type they need,
 * and a field holding any other type fails with ClassCastException at that cast.
 */
public final class ComponentBundle {

    public Object sessionCount;
    public Object signerCount;
    public Object certStore;
    public Object certCount;
    public Object appNameTimeout;
    public Object signingTimeout;
    public Object keyCount;
    public Object keyStore;
    public Object signerStore;
    public Object sessionStore;
    public Object keyStoreTimeout;
    public Object certTimeout;
    /** The provider of the application context. */
    public Object context;




    /**
     * Field names do not say what is read from them. For example, certStore yields the
     * RequestData, keyCount the CertManager and sessionStore the CertKeyHolder, so go by the
     * casts. Each field must hold an inject.Supplier here, or the cast throws.
     */
    public SignService buildSession() {

        SignService session = new SignService();

        // Each session starts with its own empty set.
        session.pendingNavigations = new HashSet<>();

        session.requestData = (RequestData) ((Supplier) this.certStore).get();
        session.certManager = (CertManager) ((Supplier) this.keyCount).get();
        session.certStrings = (CertStrings) ((Supplier) this.sessionCount).get();
        session.context = (Context) ((Supplier) this.context).get();

        CertManager filter = (CertManager) ((Supplier) this.keyCount).get();
        // The selector reads certStore, keyCount and sessionCount just as the session does, so
        // both get what those get() calls return.
        CertSelector selector = new CertSelector(filter);
        selector.keyStore = (RequestData) ((Supplier) this.certStore).get();
        selector.strings = (CertStrings) ((Supplier) this.sessionCount).get();
        selector.keyManager = (DeviceFeatureKeyProvider) ((Supplier) this.sessionStore).get();
        TwcaLibHolder lib = (TwcaLibHolder) ((Supplier) this.signerStore).get();
        // the service whose device binding is checked before a device-bound key is used
        selector.handlerCallback = new KeyStatusHolder(0, session);

        session.certSelector = selector;
        // the jobs of the session run on the selector's dispatcher
        session.worker = selector.resultMapper;

        return session;
    }

    /**
     * Leaves every field null. They must be assigned before buildBundle or buildSession runs.
     */
    public ComponentBundle(int i) {}
}
