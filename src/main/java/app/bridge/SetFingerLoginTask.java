/*
 * Creates an RSA key pair in the Android key store on API 23 and above. It returns the public
 * modulus and exponent as hex with the login id, and saves the same three strings in private
 * shared preferences. Every outcome replies with OK. Success is shown by switch being true, while
 * an older API level or any exception gives switch false with no other fields.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyProperties;

import com.google.android.gms.internal.measurement.J3;

import provider.SecurityProviderInit;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAPublicKeySpec;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetFingerLoginTask extends CallbackTask {
    public final FingerprintBridge fingerprintBridge;

    public final String loginId;
    public final int keyLength;

    public SetFingerLoginTask(FingerprintBridge bridge, J3 target, final int keyLength, final String loginId) {
        super(bridge, target);
        this.fingerprintBridge = bridge;
        this.keyLength = keyLength;
        this.loginId = loginId;
    }

    @Override
    public final void execute() throws JSONException {
        final FingerprintBridge fingerprintBridge = this.fingerprintBridge;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With the AndroidKeyStore provider the private key stays inside the platform key
                // store; only the public part is read back below.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                SecurityProviderInit.ensureInstalled();
                // The key size is the caller's keyLength, so a size the key store rejects fails
                // here or in generation and ends in the catch. Signing is set up for PKCS#1
                // padding with three digests.
                generator.initialize(
                        SecurityProviderInit.configure(
                                SecurityProviderInit.newSpecBuilder()
                                        .setCertificateSubject(new X500Principal("C=TW,CN=SampleWallet"))
                                        .setKeySize(keyLength)
                                        .setSignaturePaddings("PKCS1")
                                        .setDigests("SHA-1", "SHA-256", "SHA-512")).build());

                final KeyPair keyPair = generator.generateKeyPair();

                final KeyFactory factory = KeyFactory.getInstance("RSA");
                // The public key is converted through a standard RSA KeyFactory to read its
                // modulus and exponent.
                final RSAPublicKeySpec publicKeySpec = factory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
                final BigInteger modulus = publicKeySpec.getModulus();
                final BigInteger exponent = publicKeySpec.getPublicExponent();

                final JSONObject result = FingerprintBridge.buildSwitchJson(fingerprintBridge, true);
                result.put("loginId", this.loginId);
                // Hex without a prefix or padding, so a public exponent of 65537 becomes "10001".
                result.put("publicModulus", modulus.toString(16).toLowerCase());
                result.put("publicExponent", exponent.toString(16).toLowerCase());

                SharedPreferences sharedPreferences = fingerprintBridge.activity.getSharedPreferences("twidAuth", Context.MODE_PRIVATE);

                // Each value is read back from result, so what is stored matches what is returned.
                sharedPreferences.edit().putString("loginId", result.getString("loginId")).apply();
                sharedPreferences.edit().putString("publicModulus", result.getString("publicModulus")).apply();
                sharedPreferences.edit().putString("publicExponent", result.getString("publicExponent")).apply();

                sendResult(result);
            } else {
                sendResult(FingerprintBridge.buildSwitchJson(fingerprintBridge, false));
            }
        } catch (Exception err) {
            FingerprintBridge.LOG.error("readFingerLoginInfo error", err);
            // Any failure, such as a null activity or an unsupported key size, still answers OK
            // but with switch false.
            sendResult(FingerprintBridge.buildSwitchJson(fingerprintBridge, false));
        }
    }
}
