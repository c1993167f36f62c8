/*
 * Stand-in for the Android key store (the platform's "AndroidKeyStore" JCA provider, backed by the
 * device's keystore service and secure hardware), which Robolectric doesn't have. A JCA provider
 * under the same name that keeps keys in memory for the life of the process:
 * - KeyStore "AndroidKeyStore": load(null), aliases, containsAlias, getEntry (no password
 *   needed), getKey, getCertificate(Chain), deleteEntry, setKeyEntry, setCertificateEntry.
 * - KeyPairGenerator "RSA" initialised with a KeyGenParameterSpec: an RSA pair of the spec's key
 *   size (2048 when unset; public exponent 65537, or the spec's RSAKeyGenParameterSpec), stored
 *   under the spec's alias with a self-signed certificate made from the spec's subject, serial and
 *   validity (BouncyCastle), as the platform does.
 * - KeyPairGenerator "EC" with a KeyGenParameterSpec: a pair on the spec's curve (P-256 by default),
 *   stored under the alias with a self-signed certificate, as for RSA.
 * - KeyGenerator "AES" with a KeyGenParameterSpec: an AES key of the spec's size, stored under the
 *   alias (a plain SecretKeySpec, so the JCA's AES/GCM does the real sealing).
 * - KeyFactory "EC": getKeySpec(privateKey, KeyInfo.class) reports the key as inside secure
 *   hardware (as the code requires of certificate keys) with the user-authentication setting of
 *   the spec it was made with.
 * Keys are plain software keys: the spec's user-authentication requirement is not enforced (the
 * fingerprint answer itself comes from Robolectric's ShadowFingerprintManager).
 * Install it once per process, as the platform does at start: AndroidKeyStoreProvider.install().
 */
package keystore.stub;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactorySpi;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.spec.SecretKeySpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One entry of the store: a key with its certificate chain, or a certificate alone. */
    public static final class Entry {
        /**
         * Keys are plain software keys whose getEncoded gives their bytes, unlike the platform
         * store, whose private and secret keys answer null there.
         */
        public final Key key;
        public final Certificate[] chain;
        public final Date created = new Date();

        public Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** The entries of the process, shared by every KeyStore instance of this provider. */
    public static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** The spec each EC or AES key of ENTRIES was made with (for KeyInfo), by alias. */
    public static final Map<String, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    /** The alias under which the key is stored, or null. */
    public static String aliasOf(Key key) {
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
            if (e.getValue().key != null && e.getValue().key.equals(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A self-signed certificate for a generated pair, from the spec's subject, serial and validity. */
    public static X509Certificate selfSigned(KeyGenParameterSpec spec, KeyPair pair, String algorithm) throws Exception {
        X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, spec.getCertificateSerialNumber(),
                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, pair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(algorithm).build(pair.getPrivate())));
    }

    /** A key pair generator of the store: initialized with a KeyGenParameterSpec only. */
    public abstract static class SpecKeyPairGenerator extends KeyPairGeneratorSpi {
        public KeyGenParameterSpec spec;
        public SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted here, while the platform's generator also
            // takes the older android.security.KeyPairGeneratorSpec.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec: " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public final KeyPair generateKeyPair() {
            if (this.spec == null) {
                throw new IllegalStateException("not initialized");
            }
            return generate();
        }

        /** The pair for the spec, stored under its alias. */
        public abstract KeyPair generate();
    }

    /** An EC pair (P-256 unless the spec names another curve) stored under the spec's alias. */
    public static final class EcKeyPairGenerator extends SpecKeyPairGenerator {
        @Override
        public KeyPair generate() {
            try {
                // The curve comes only from an ECGenParameterSpec: a spec that sets only a key
                // size such as 384 still gets P-256 here, whereas the platform picks the curve
                // from that size.
                AlgorithmParameterSpec curve = this.spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec
                        ? this.spec.getAlgorithmParameterSpec() : new ECGenParameterSpec("secp256r1");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve, this.random);
                KeyPair pair = generator.generateKeyPair();
                X509Certificate cert = selfSigned(this.spec, pair, "SHA256withECDSA");
                ENTRIES.put(this.spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{cert}));
                SPECS.put(this.spec.getKeystoreAlias(), this.spec);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    /** An AES key of the spec's size (128 if unset) stored under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        public KeyGenParameterSpec spec;
        public SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (this.spec == null) {
                throw new IllegalStateException("not initialized");
            }
            byte[] bytes = new byte[(this.spec.getKeySize() > 0 ? this.spec.getKeySize() : 128) / 8];
            this.random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(this.spec.getKeystoreAlias(), new Entry(key, null));
            SPECS.put(this.spec.getKeystoreAlias(), this.spec);
            return key;
        }
    }

    /** getKeySpec(key, KeyInfo.class) for keys of this store; other conversions aren't supported. */
    public static final class KeyInfoFactory extends KeyFactorySpi {
        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported by the Android key store");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported by the Android key store");
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
            String alias = aliasOf(key);
            if (alias == null || !KeyInfo.class.equals(keySpecClass)) {
                throw new InvalidKeySpecException("not a key of the Android key store, or not KeyInfo");
            }
            KeyGenParameterSpec spec = SPECS.get(alias);
            boolean auth = spec != null && spec.isUserAuthenticationRequired();
            // Every key found in ENTRIES is reported as generated, inside secure hardware at the
            // trusted-environment level, even one put in through setKeyEntry (which has no SPECS
            // entry, so its size shows as -1); the platform reports the origin and level the
            // device's keystore records.
            return (T) new KeyInfo(alias, true, KeyProperties.ORIGIN_GENERATED,
                    spec != null ? spec.getKeySize() : -1, null, null, null,
                    spec != null ? spec.getPurposes() : 0,
                    spec != null ? spec.getEncryptionPaddings() : new String[0],
                    spec != null ? spec.getSignaturePaddings() : new String[0],
                    spec != null && spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                    spec != null ? spec.getBlockModes() : new String[0],
                    auth, spec != null ? spec.getUserAuthenticationValidityDurationSeconds() : 0,
                    spec != null ? spec.getUserAuthenticationType() : 0, auth,
                    false, false, false, auth && spec.isInvalidatedByBiometricEnrollment(), false,
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported by the Android key store");
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
        put("KeyPairGenerator.EC", EcKeyPairGenerator.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        // No KeyFactory for RSA and no Cipher, Signature or Mac services are registered, unlike
        // the platform provider, so RSA keys get no KeyInfo here, and work done with these keys
        // falls to whatever other provider the JCA picks.
        put("KeyFactory.EC", KeyInfoFactory.class.getName());
    }

    /** Registers the provider unless one of that name is there already. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null || entry.chain.length == 0 ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        /** Entries need no protection parameter, as in the Android key store. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
            }
            if (entry.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
            }
            if (entry.key == null && entry.chain != null && entry.chain.length > 0) {
                return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // A password given with a key entry is ignored here, while the platform refuses
            // password-protected entries with a KeyStoreException.
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("a private key needs a certificate chain");
            }
            ENTRIES.put(alias, new Entry(key, chain == null ? null : chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                Certificate[] chain = e.getValue().chain;
                if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android key store can't be written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("the Android key store loads with null");
            }
        }
    }

    public static final class RsaKeyPairGenerator extends SpecKeyPairGenerator {
        @Override
        public KeyPair generate() {
            try {
                int keySize = this.spec.getKeySize() != -1 ? this.spec.getKeySize() : 2048;
                BigInteger exponent = RSAKeyGenParameterSpec.F4;
                if (this.spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                    exponent = ((RSAKeyGenParameterSpec) this.spec.getAlgorithmParameterSpec()).getPublicExponent();
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(new RSAKeyGenParameterSpec(keySize, exponent), this.random);
                KeyPair pair = generator.generateKeyPair();

                X500Principal subject = this.spec.getCertificateSubject();
                BigInteger serial = this.spec.getCertificateSerialNumber();
                Date notBefore = this.spec.getCertificateNotBefore();
                Date notAfter = this.spec.getCertificateNotAfter();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                        X500Name.getInstance(subject.getEncoded()), serial, notBefore, notAfter,
                        X500Name.getInstance(subject.getEncoded()), pair.getPublic());
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

                ENTRIES.put(this.spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }
}
