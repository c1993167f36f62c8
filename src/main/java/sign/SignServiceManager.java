/*
 * Keeps one process-wide manager for the sign core. initialize reads the app's version name, runs
 * CoreInitializer.initialize and stores a TwidConfig built from its arguments and that version.
 * getSignService then asks CoreInitializer.instance for a new session and gives it that config.
 * All three static methods lock on the class, so checking and setting instance can't interleave,
 * and getSignService throws until initialize has run.
 */
package sign;

import android.content.Context;
import android.content.pm.PackageManager;

import app.signer.SignService;

import fido.CoreInitializer;

import logging.Logger2;
import logging.LoggerFactory;

import settings.TwidConfig;

/**
 * Owns the TWID core: initialize sets up fido.CoreInitializer's component once per process,
 * getSignService builds a sign service (a session of that component) for a web view.
 */
public final class SignServiceManager {
    public static final Logger2 LOG = LoggerFactory.getLogger(SignServiceManager.class);
    public static SignServiceManager instance;

    public final Context context;
    public final TwidConfig config;

    public SignServiceManager(Context context, TwidConfig config) {
        this.context = context;
        this.config = config;
    }

    public static synchronized SignServiceManager getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context, String databaseUrl, String fcmAuthKey, String rsaPublicKey, String ecPublicKey) {
        // A second call does nothing, even with different arguments, so the first config stays for
        // the life of the process.
        if (instance != null) {
            LOG.debug("already initialized");
            return;
        }
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, initialization fails with an unchecked
            // error instead of going on without a version.
            throw new IllegalStateException(e);
        }
        // instance is set only after this call returns, so a non-null instance means the core's
        // initialization finished without throwing.
        CoreInitializer.initialize(context);
        instance = new SignServiceManager(context, new TwidConfig(databaseUrl, fcmAuthKey, rsaPublicKey, ecPublicKey, version));
        LOG.info(version, "initialized, version: {}");
    }

    public static synchronized SignService getSignService() {
        if (instance == null) {
            throw new IllegalStateException("not initialized");
        }
        SignService service = CoreInitializer.instance.buildSession();
        // Every session gets the same config object that the manager holds.
        service.config = instance.config;
        return service;
    }
}
