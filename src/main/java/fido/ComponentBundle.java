package fido;

import app.cert.CertManager;
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
import app.cert.CertProvider;
*/
import app.cert.filter.CertDatabase;
import app.cert.filter.FilterException;
import app.signer.CertSelector;
import app.signer.CertStrings;
import app.signer.SignService;
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
import app.signer.SignerConfig;
import app.signer.SignerKeyManager;
import app.signer.SignerKeyStore;
*/
import device.keys.CertKeyHolder;
import device.keys.TwcaLibHolder;
import device.keys.DeviceFeatureKeyProvider;
import inject.Supplier;
import l2.KeyStatusHolder;

import android.content.Context;

import com.pelvovan.beepay.R;

/* first-commit code kept out of the compile: it needs library internals with no public API
import H1.c_2;
import H1.d_2;
import H1.e;
import H1.i_2;
import H1.j_2;

import N1.b;
*/

import java.util.HashSet;

/**
 * Holds the shared components as untyped fields. Callers cast each field to the type they need,
 * and a field holding any other type fails with ClassCastException at that cast.
 */
public final class ComponentBundle {

    public Object certStrings;
    public Object signerCount;
    public Object requestData;
    public Object certCount;
    public Object appNameTimeout;
    public Object signingTimeout;
    public Object certManager;
    public Object keyStore;
    public Object twcaLib;
    public Object keyProvider;
    public Object certDatabase;
    public Object twcaComponent;
    /** The provider of the application context. */
    public Object context;

    /**
     * Fills every field so that buildBundle casts no nulls. It creates four i_2 stores, four
     * H1.a_2 values built from 0.0F and four e values built from 0.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public ComponentBundle() {

        this.keyStore = new i_2();
        this.certStore = new i_2();
        this.signerStore = new i_2();
        this.sessionStore = new i_2();
        this.keyStoreTimeout = new H1.a_2(0.0F);
        this.certTimeout = new H1.a_2(0.0F);
        this.appNameTimeout = new H1.a_2(0.0F);
        this.signingTimeout = new H1.a_2(0.0F);
        this.keyCount = new e(0);
        this.certCount = new e(0);
        this.signerCount = new e(0);
        this.sessionCount = new e(0);
    }
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
    // 只依型別做檢查，不改變任何狀態。
    public static void release(b component) {

        if (component instanceof i_2) {

            ((i_2) component).getClass();

            return;
        }

        if (component instanceof d_2) {

            ((d_2) component).getClass();
        }
    }
*/

    /**
     * Copies the twelve fields into a new j_2. The four stores go to a, b_2, c and d, the four
     * timeout fields to e through h, and the four count fields to i through l.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public j_2 buildBundle() {

        j_2 component = new j_2(0);

        component.a = (b) keyStore;
        component.b_2 = (b) certStore;
        component.c = (b) signerStore;
        component.d = (b) sessionStore;

        component.e = (c_2) keyStoreTimeout;
        component.f = (c_2) certTimeout;
        component.g = (c_2) appNameTimeout;
        component.h = (c_2) signingTimeout;

        component.i = (e) keyCount;
        component.j = (e) certCount;
        component.k = (e) signerCount;
        component.l = (e) sessionCount;

        return component;

    }
*/

    /**
     * Each field read here must hold an inject.Supplier, or the cast throws.
     */
    public SignService buildSession() {

        SignService session = new SignService();

        // Each session starts with its own empty set.
        session.pendingNavigations = new HashSet<>();
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
        session.signerKeyStore = (SignerKeyStore) ((L2.a_2) this.appNameTimeout).get();
        session.signerKeyManager = (SignerKeyManager) ((L2.a_2) this.signingTimeout).get();
*/

        session.requestData = (RequestData) ((Supplier) this.requestData).get();
        session.certManager = (CertManager) ((Supplier) this.certManager).get();
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
        session.signerConfig = (SignerConfig) ((L2.a_2) this.certCount).get();
        session.certProvider = (CertProvider) ((L2.a_2) this.signerCount).get();
*/
        session.certStrings = (CertStrings) ((Supplier) this.certStrings).get();
        session.context = (Context) ((Supplier) this.context).get();
        // the page's web company is the app's own web (web_sn), as the certificate store holds it
        try {
            session.webcom = session.certManager.certStore.getWebInfo(session.context.getResources().getInteger(R.integer.web_sn));
        } catch (FilterException e) {
            throw new IllegalStateException(e);
        }

        CertManager filter = (CertManager) ((Supplier) this.certManager).get();
        // The selector reads requestData, certManager and certStrings just as the session does, so
        // both get what those get() calls return.
        CertSelector selector = new CertSelector(filter);
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
        SignerKeyStore keystore = (SignerKeyStore) ((L2.a_2) this.appNameTimeout).get();
        SignerKeyManager keymanager = (SignerKeyManager) ((L2.a_2) this.signingTimeout).get();
*/
        selector.requestData = (RequestData) ((Supplier) this.requestData).get();
/* first-commit code kept out of the compile: it reads components that nothing builds or uses
        SignerConfig config = (SignerConfig) ((L2.a_2) this.certCount).get();
        CertProvider provider = (CertProvider) ((L2.a_2) this.signerCount).get();
*/
        selector.strings = (CertStrings) ((Supplier) this.certStrings).get();
        selector.keyManager = (DeviceFeatureKeyProvider) ((Supplier) this.keyProvider).get();
        // MakeCSR's temporary keys carry the web's sn
        selector.webcom = session.webcom;
        TwcaLibHolder lib = (TwcaLibHolder) ((Supplier) this.twcaLib).get();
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
