package fido;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Binder;
import android.os.Build;
import android.os.CancellationSignal;

/* first-commit code kept out of the compile: it needs library internals with no public API
import F.CancelSignals;
import F.CancelState;
*/

import fingerprint.AuthCallback;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat.CryptoObject;
import fingerprint.FingerprintCompat;

import l2.KeyStatusHolder;

import com.google.android.gms.common.util.PlatformVersion;

import util.PlatformUtil;

/**
 * @Class FingerprintAuthenticator
 *
 * @Remark
 * 負責：
 * 1. 透過 FingerprintManager 進行指紋認證。
 * 2. 由 authenticationCallback 回傳指紋認證結果。
 * 3. 呼叫系統的 PackageManager 取得 PackageInfo。
 * 4. 判斷呼叫端是否為 Instant App。
 *
 * @Methods authenticate, getPackageInfo2, isCallerInstantApp
 * @Member Context context
 */
public final class FingerprintAuthenticator {

    public Context context;

    public FingerprintAuthenticator(Context context) {

        this.context = context;
    }

    /**
     * Starts a fingerprint scan with mode 0 callbacks, which pass results on to
     * authenticationCallback. Below API 23, or when no FingerprintManager is available, it returns
     * without any callback ever being invoked.
     */
    public void authenticate(CryptoObject cryptoobject, androidx.core.os.CancellationSignal cancelState,
                             KeyStatusHolder authenticationCallback) {



        if (Build.VERSION.SDK_INT >= 23) {

            FingerprintManager fingerprintManager = FingerprintCompat.getFingerprintManager(this.context);

            if (fingerprintManager != null) {


                // Stays null when cancelState is null, so that scan cannot be cancelled through
                // this call.
                CancellationSignal cancelSignal = null;

                if (cancelState != null) {

                    // Locking cancelState means concurrent calls create at most one signal. They
                    // all share it, so a single cancel stops every scan using it.
                    synchronized (cancelState) {

/* first-commit code kept out of the compile: it needs library internals with no public API
                        if (cancelState.signal == null) {

                            // 第一次使用時建立 cancel signal.
                            CancellationSignal signal = CancelSignals.create();
                            // 指紋驗證前，使用者可能就按取消。
                            if (cancelState.cancelRequested) {

                                CancelSignals.cancel(signal);
                            }
                            cancelState.signal = signal;
                        }
                        cancelSignal = cancelState.signal;
*/
                        // the signal is made on first use, and cancelled at once when cancel came first
                        cancelSignal = (CancellationSignal) cancelState.getCancellationSignalObject();
                    }
                }

                Object cryptoObject2 = FingerprintCompat.toCryptoObject(cryptoobject);

                AuthCallback authenticationCallback2 = new AuthCallback(0, authenticationCallback);

                FingerprintCompat.authenticate(fingerprintManager, cryptoObject2, cancelSignal, 0, authenticationCallback2, null);

            }
        }
    }

    /**
     * Arguments come flags first, then the package name, which is the reverse of
     * PackageManager.getPackageInfo.
     */
    public PackageInfo getPackageInfo2(int flags, String packageName) throws PackageManager.NameNotFoundException {

        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Outside a binder call, Binder.getCallingUid returns this process's own UID, so the first
     * branch applies.
     */
    public boolean isCallerInstantApp() {

        int callingUid = Binder.getCallingUid();
        int myUid = android.os.Process.myUid();
        Context context2 = this.context;

        /*
         * 如果呼叫端與目前的 process 同一個 UID, 呼叫端即是目前的 process,
         * 呼叫 PlatformUtil.isInstantApp 取得是否為 Instant App.
         */
        if (callingUid == myUid) {

            return PlatformUtil.isInstantApp(context2);
        }
        /*
         * Android O 以上才向 PackageManager 查詢呼叫端是否為 Instant App。
         */
        if (PlatformVersion.isAtLeastO()) {

            String nameForUid = context2.getPackageManager().getNameForUid(Binder.getCallingUid());

            if (nameForUid != null) {

                return context2.getPackageManager().isInstantApp(nameForUid);
            }
            // A UID with no package name counts as not an Instant App.
            return false;
        }
        return false;
    }

    public FingerprintAuthenticator() {}

}
