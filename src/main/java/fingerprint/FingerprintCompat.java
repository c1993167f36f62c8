/*
 * Thin static bridge to the platform FingerprintManager: callers pass managers, crypto objects and
 * results as Object, and each helper casts them to the platform types, so a wrong type fails with
 * ClassCastException. getFingerprintManager picks the manager by API level. toCryptoObject turns
 * the androidx CryptoObject into the platform one before authenticate, and toCryptoHolder turns a
 * result's platform object back into the androidx type.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat.CryptoObject;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * @Class FingerprintCompat
 *
 * @Remark 用於呼叫 Android Fingerprint API 的類別, 依 Android 版本取得 FingerprintManager,
 * 並在 FingerprintManagerCompat.CryptoObject 與 FingerprintManager.CryptoObject 之間轉換, 以供
 * FingerprintAuthenticator 統一的方式呼叫 fingerprint API.
 *
 * @Methods isHardwareDetected, getFingerprintManager, hasEnrolledFingerprints, authenticate, toCryptoHolder,
 * toCryptoObject, getCryptoObject2
 * @Member null
 */
public abstract class FingerprintCompat {

    /**
     * Casts each argument to its platform type and forwards flags and handler unchanged.
     */
    public static void authenticate(Object mgmt, Object crypto, CancellationSignal cancel, int flags, Object callback, Handler handler) {

        ((FingerprintManager)mgmt).authenticate((FingerprintManager.CryptoObject)crypto,
                cancel, flags,
                (FingerprintManager.AuthenticationCallback)callback, handler);
    }

    public static FingerprintManager.CryptoObject getCryptoObject2(Object authentication) {

        return ((FingerprintManager.AuthenticationResult)authentication).getCryptoObject();
    }

    public static FingerprintManager getFingerprintManager(Context context) {

        int n = Build.VERSION.SDK_INT;

        // API 23 returns the service without a feature check. Above 23 the service is returned
        // only when the device reports the fingerprint feature. Below 23, for example on SDK 22,
        // the method returns null, so callers must handle a null manager.
        if (n == 23) {

            return context.getSystemService(FingerprintManager.class);
        }
        if (n > 23) {

            if (context.getPackageManager().hasSystemFeature("android.hardware.fingerprint")) {

                return context.getSystemService(FingerprintManager.class);
            }
        }
        return null;
    }

    public static boolean hasEnrolledFingerprints(Object mgmt) {

        return ((FingerprintManager)mgmt).hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Object mgmt) {

        return ((FingerprintManager)mgmt).isHardwareDetected();
    }

    public static CryptoObject toCryptoHolder(Object cryp) {

        FingerprintManager.CryptoObject cryptoObject = (FingerprintManager.CryptoObject)cryp;

        CryptoObject holder = null;

        // A null input gives null. Otherwise the first non-null of cipher, signature and mac is
        // wrapped, and an object holding none of them also yields null.
        if (cryptoObject == null) {

            return null;
        }
        if (cryptoObject.getCipher() != null) {

            return new CryptoObject(cryptoObject.getCipher());
        }
        if (cryptoObject.getSignature() != null) {

            return new CryptoObject(cryptoObject.getSignature());
        }
        if (cryptoObject.getMac() != null) {

            return new CryptoObject(cryptoObject.getMac());
        }
        return holder;
    }

    public static FingerprintManager.CryptoObject toCryptoObject(CryptoObject cryptoHolder) {

        FingerprintManager.CryptoObject cryptoObject = null;

        if (cryptoHolder == null) {

            return null;
        }
        // Checks cipher, then signature, then mac, the same order as toCryptoHolder, so a round
        // trip keeps the same primitive.
        Cipher cipher = cryptoHolder.getCipher();
        if (cipher != null) {

            return new FingerprintManager.CryptoObject(cipher);
        }
        Signature signature = cryptoHolder.getSignature();
        if (signature != null) {

            return new FingerprintManager.CryptoObject(signature);
        }
        Mac mac = cryptoHolder.getMac();
        if (mac != null) {

            return new FingerprintManager.CryptoObject(mac);
        }
        return cryptoObject;
    }
}
