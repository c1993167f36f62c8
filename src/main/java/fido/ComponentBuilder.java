/*
 * build turns the authenticator's context into a bundle of providers that depend on one another:
 * the key password provider needs the library, the helper needs the key provider, the database
 * needs the helper, and the manager needs the database. Nothing is built until a provider's first
 * get(); after that each object exists once per bundle, because every provider is a
 * CachedProvider. authenticator must hold a non-null context before build is called.
 */
package fido;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.cert.filter.CertComponentFactory;
import app.cert.filter.LoggerHolder;
import app.signer.CertStrings;
import com.pelvovan.beepay.R;
import device.keys.CheckedSupplier;
import device.keys.TwcaLibFactory;
import inject.CachedProvider;
import inject.Supplier;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * Builds the TWID core's ComponentBundle: one provider per shared object, each made once on first
 * use (CachedProvider) and handed to every session that buildSession makes. The objects and what
 * each one is built from:
 * the TWCA library holder (TwcaLibFactory), the key password provider (CertComponentFactory kind 3
 * over the context and the library), the database helper (kind 0), the CertDatabase (kind 1), the
 * CertManager over that database (kind 2), the TWCA component of CertSigner (kind 4), the core's
 * settings (RequestState) and the certificate labels (CertStrings).
 */
public final class ComponentBuilder {
    public static final Logger2 LOG = LoggerFactory.getLogger(ComponentBuilder.class);

    /** Holds the application context the core is built for. */
    public FingerprintAuthenticator authenticator;

    public final ComponentBundle build() {
        // Copied to a final local so the lambdas capture it; later changes to the field don't
        // reach a bundle that is already built.
        final FingerprintAuthenticator module = this.authenticator;
        if (module == null || module.context == null) {
            throw new IllegalStateException("FingerprintAuthenticator with a context must be set");
        }
        // One LoggerHolder is shared by every CertComponentFactory of this bundle.
        LoggerHolder holder = new LoggerHolder();
        // Cached, so module.context is read on the first get() and kept.
        Supplier context = new CachedProvider(() -> module.context);
        Supplier lib = new CachedProvider(TwcaLibFactory.instance);
        // Wrapped in CheckedSupplier with TwcaLibFactory.instance, as twcaComponent is below. Kind
        // 3 gets no key provider because it is the factory that makes it.
        Supplier keyProvider = new CachedProvider(new CheckedSupplier(TwcaLibFactory.instance,
                new CertComponentFactory(holder, context, lib, null, 3), 1));
        // Each provider is passed into the next factory, so it has to be declared first; no object
        // is built at this point.
        Supplier helper = new CachedProvider(new CertComponentFactory(holder, context, lib, keyProvider, 0));
        Supplier database = new CachedProvider(new CertComponentFactory(holder, helper, keyProvider, lib, 1));
        Supplier manager = new CachedProvider(new CertComponentFactory(holder, database, keyProvider, null, 2));
        Supplier twcaComponent = new CachedProvider(new CheckedSupplier(TwcaLibFactory.instance,
                new CertComponentFactory(holder, context, null, null, 4), 0));

        // The bundle is filled field by field; helper is not stored and is reached only through
        // database.
        ComponentBundle bundle = new ComponentBundle(0);
        bundle.context = context;
        bundle.twcaLib = lib;
        bundle.keyProvider = keyProvider;
        bundle.certDatabase = database;
        bundle.certManager = manager;
        bundle.twcaComponent = twcaComponent;
        // Both lambdas use the cached context provider, so RequestState and CertStrings get the
        // same context on first use.
        bundle.requestData = new CachedProvider(() -> createRequestState((Context) context.get()));
        bundle.certStrings = new CachedProvider(() -> new CertStrings((Context) context.get()));
        LOG.debug("twid core component built");
        return bundle;
    }

    /**
     * The core's settings: the device vendor, the core's version (the app's version name) and the
     * auth IV used when the page's web company has none (the resource string twid_default_auth_iv).
     */
    public static RequestState createRequestState(Context context) {
        RequestState state = new RequestState();
        state.vendor = Build.MANUFACTURER;
        try {
            state.componentVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception becomes IllegalStateException. When this runs inside a
            // CachedProvider's get(), that provider stays unset and a later get() tries again.
            throw new IllegalStateException("Could not get package info: " + e);
        }
        state.defaultAuthIV = context.getString(R.string.twid_default_auth_iv);
        return state;
    }
}
