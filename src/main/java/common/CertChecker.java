/*
 * The constructor builds one TLS socket factory from the truststore and keeps it next to the store
 * and a concurrent per-host cache of CacheEntry results.
 */
package common;

import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Checks the certificate of https hosts against the app's truststore. Results are cached per
 * host ("host" for port 443, "host:port" otherwise).
 */
public final class CertChecker {
    public static final Logger2 LOG = LoggerFactory.getLogger(CertChecker.class);

    public final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    public final KeyStore trustStore;
    public final SSLSocketFactory socketFactory;

    public CertChecker(KeyStore trustStore) {
        this.trustStore = trustStore;
        SSLSocketFactory factory;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // a store that failed to load (null) falls back to the system's trusted certificates
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default random source.
            context.init(null, tmf.getTrustManagers(), null);
            factory = context.getSocketFactory();
        } catch (Exception e) {
            LOG.error("init trust store", e);
            // Any failure while building the context falls back to the platform's default factory,
            // so these steps do not make the constructor throw.
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        this.socketFactory = factory;
    }
}
