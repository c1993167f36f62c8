/*
 * Launch screen that turns the incoming intent into a launch action and optional redirect URL,
 * then runs startup checks in a fixed order before handing off. processIntent resets launchStep to
 * the first stage. proceedLaunch advances one stage per call: it recurses directly when a stage
 * has nothing to show, and otherwise waits for a dialog button or an async callback. onResume
 * re-enters at the current stage, so a stage that showed a blocking warning runs again on the next
 * resume. The last stage posts a delayed SplashRunnable chosen by the launch action, or finishes.
 */
package com.pelvovan.beepay;

import common.ActivityTracker;
import helpers.LaunchAction;
import helpers.LaunchStep;
import helpers.SplashRunnable;

import ui.MaterialAlert;

import app.signer.CallbackAdapter;
import dialogs.DialogBuilder;
import auth.AuthClient;
import app.dialog.ButtonClickHandler;

import logging.Logger2;
import logging.LoggerFactory;

import crypto.CryptoException;
import crypto.CryptoUtils;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;

public class SplashActivity extends ScreenGuardActivity {
    public static final Logger2 LOG3;
    public ImageView backgroundView;
    /**
     * The intent action, with null replaced by the default action before dispatch.
     */
    public String action;
    /**
     * Host of an ACTION_VIEW URI, or "default" when the URI has none. Only processIntent sets it.
     */
    public String host;
    /**
     * Current stage of proceedLaunch. processIntent resets it to NOTIFY_START, so every new intent
     * reruns all checks.
     */
    public LaunchStep launchStep;
    /**
     * Set by processIntent to MAIN, GO_PAGE or NOTIFY_DEFAULT. It decides whether the two notice
     * dialogs appear and which SplashRunnable runs at the end.
     */
    public LaunchAction launchAction;
    /**
     * Absolute page URL built from R.string.hostUrl for GO_PAGE launches. Every caller-supplied
     * value is URL-encoded before it is appended.
     */
    public String redirectUrl;

    static {
        LOG3 = LoggerFactory.getLogger(SplashActivity.class);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_splash);

        ActivityTracker.getInstance().activities.add(this);

        ((TextView) findViewById(R.id.textVersion)).setText("版本 : 1.4.4");

        // processIntent below sets this stage again. The walk itself starts from onResume, which
        // runs after onCreate.
        launchStep = LaunchStep.NOTIFY_START;

        backgroundView=(ImageView)this.findViewById(R.id.background_image);
        backgroundView.setBackgroundResource(R.drawable.qr_page_style7);
        // Posted to the view's message queue, so SplashRunnable mode 0 runs after onCreate has
        // returned.
        backgroundView.post(new SplashRunnable(this,0));

        // The guard makes AuthClient initialise once per process rather than on every splash
        // creation.
        if(!AuthClient.isInitialized()){
            AuthClient.init(getApplicationContext(), getString(R.string.auth_fail), null);
        }

        processIntent(getIntent());

    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent resets the step but does not start the walk here. onResume, which follows
        // onNewIntent, restarts it.
        processIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-enters at the saved step every time the activity comes to the foreground.
        proceedLaunch();
    }

    /**
     * 隨時改變啟動步驟
     * 第一個步驟 notifyStart
     * 第二個步驟 checkTemperOrRooted
     * 第三個步驟 checkUsbDebug
     * 第四個步驟 initFCM
     * 第五個步驟 privateAnnounce
     * 第六個步驟 done
     */
    public final void proceedLaunch() {
        LOG3.debug(launchStep, "proceedLaunch step: {}");
        switch (launchStep) {
            case NOTIFY_START: {
                // The step moves on before the notice is shown, so either the dialog button or a
                // later resume continues at CHECK_ROOTED, and the notice appears at most once per
                // walk.
                launchStep = LaunchStep.CHECK_ROOTED;
                LOG3.debugText("LaunchStep.notifyStart");
                if (launchAction != LaunchAction.MAIN) {
                    proceedLaunch();
                } else if (getPreferences(MODE_PRIVATE).getBoolean("notifyStart", true)) {
                    LOG3.infoText("notify antivirus");
                    MaterialAlert.show(
                            this,
                            getString(R.string.title_info),
                            getString(R.string.notify_start),
                            getString(R.string.know),
                            (dialog, which) -> proceedLaunch()
                    );
                } else {
                    proceedLaunch();
                }
                break;
            }

            case CHECK_ROOTED: {
                LOG3.debugText("LaunchStep.checkTemperOrRooted");

                // Builds with FLAG_DEBUGGABLE skip the signature verdict below: the tamper warning
                // needs both a non-debuggable build and a mismatched certificate.
                final boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                boolean signVerify = false;
                // Expected digest of the signing certificate, stored as Base64 and decoded to raw
                // bytes for a byte-wise comparison.
                byte[] decode = Base64.decode("+IllHSXXrEIwAE1QnPoh8gvj3P9dkop/wy1a6MSivcY=", 0);
                Signature[] sigs;
                try {
                    sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                    // Only the first signing certificate is hashed. With no signatures, signVerify
                    // stays false.
                    if (sigs != null && sigs.length > 0) {
                        signVerify = Arrays.equals(decode, CryptoUtils.digest(sigs[0].toByteArray()));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Failing to find this app's own package is treated as impossible and aborts
                    // the launch.
                    throw new AssertionError("self package info not found");
                } catch (CryptoException e) {
                    throw new RuntimeException("calculate hash error", e);
                }
                // Security.removeProvider affects the whole process, so code that runs after this
                // check no longer sees a provider named SC.
                Security.removeProvider("SC");
                LOG3.infoText("remove provider SC after checking temper");

                LOG3.infoFormat("apk undesirably isDebug: {}, signing cert matched: {}, debuggable: {}", false, signVerify, isDebug);
                // 簽章不符且非 debuggable 的安裝包
                if (!isDebug && !signVerify) {
                    // The dialog's only button finishes the activity, and launchStep is not
                    // advanced, so no later stage runs from this walk.
                    MaterialAlert.show(
                            this,
                            "警告",
                            getString(R.string.tempered),
                            "確認",
                            (dialog, which) -> this.finish()
                    );
                } else {
                    boolean rooted;
                    String buildTags = android.os.Build.TAGS;
                    // A build whose tags contain test-keys counts as rooted at once, without
                    // further probing.
                    if (buildTags != null && buildTags.contains("test-keys")) {
                        rooted = true;
                    } else {
                        // Each probe below runs only if the earlier ones found nothing. The first
                        // hit sets found and skips the rest.
                        HashSet<String> xposedPackages = new HashSet<>(Arrays.asList(
                                "com.noshufou.android.su",
                                "com.thirdparty.superuser",
                                "eu.chainfire.supersu",
                                "com.koushikdutta.superuser",
                                "com.zachspong.temprootremovejb",
                                "com.ramdroid.appquarantine",
                                "de.robv.android.xposed.installer"
                        ));
                        boolean found = false;
                        // 检查已安装的 root / hook 相關套件
                        for(PackageInfo pack: getPackageManager().getInstalledPackages(0)) {
                            String packageName = pack.packageName;
                            if (xposedPackages.contains(packageName)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            PackageManager packageManager = getPackageManager();
                            try {
                                // Looks for an activity in the settings package whose class name
                                // contains "superuser". A missing settings package is ignored and
                                // counts as no hit.
                                ActivityInfo[] activities = packageManager.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES).activities;
                                for (ActivityInfo activityInfo : activities) {
                                    if (activityInfo.name.contains("superuser")) {
                                        found = true;
                                        break;
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                            // 在 PATH 中尋找 su
                            if (!found) {
                                // PATH is split on ':' and each directory is checked for a file
                                // named su. For example, PATH=/sbin:/system/bin tests /sbin/su and
                                // then /system/bin/su.
                                for (String pathDir : System.getenv("PATH").split(":")) {
                                    if (new File(pathDir, "su").exists()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // Fixed file paths whose mere existence counts as a hit.
                                    for (String filePath : new String[]{
                                            "/system/app/Superuser.apk",
                                            "/system/usr/we-need-root/su-backup",
                                            "/system/xbin/mu"}) {
                                        if (new File(filePath).exists()) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    // 能讀到 /data/ 的內容代表有 root 權限
                                    if (!found) {
                                        String[] ps = new String[]{
                                                "ls -l /data/"
                                        };
                                        Process process = null;
                                        BufferedReader successResult = null;
                                        String sshUid = null;
                                        for (String cmd : ps) {
                                            try {
                                                // Only standard output is read. A permission error,
                                                // written to stderr, leaves sshUid null and found
                                                // false, while any first line of listing output
                                                // counts as a hit.
                                                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
                                                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));

                                                sshUid = successResult.readLine();
                                                if (sshUid != null) {
                                                    found = true;
                                                    break;
                                                }
                                            } catch (Throwable err) {
                                            } finally {
                                                // The reader is closed and the process destroyed on
                                                // every path, including the break after a hit.
                                                MaterialAlert.closeQuietly(successResult);
                                                if (process != null) {
                                                    process.destroy();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        rooted = found;
                    }

                    // Emulator detection uses only Build fields matched against fixed markers, and
                    // any single match is enough.
                    boolean isEmulator = android.os.Build.FINGERPRINT.startsWith("generic")
                            || android.os.Build.FINGERPRINT.startsWith("unknown")
                            || android.os.Build.MODEL.contains("google_sdk")
                            || android.os.Build.MODEL.contains("Emulator")
                            || android.os.Build.MODEL.contains("Android SDK built for x86")
                            || android.os.Build.MANUFACTURER.contains("Genymotion")
                            || (android.os.Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                            || "google_sdk".equals(Build.PRODUCT)
                            || android.os.Build.HARDWARE.contains("goldfish")
                            || android.os.Build.HARDWARE.equalsIgnoreCase("nox");


                    LOG3.debugFormat("device possibly rooted: {}, emulator: {}", rooted, isEmulator);

                    if (rooted|| isEmulator) {
                        // The dialog's button finishes the activity, so neither a rooted device
                        // nor an emulator gets past this stage.
                        MaterialAlert.show(this,getString(R.string.badDevice),getString(R.string.badDeviceMessage),
                                getString(R.string.know), (dialog, which) -> SplashActivity.this.finish());
                    }else {
                        // the step moves on only past the checks: a warning blocks it on each resume
                        launchStep = LaunchStep.CHECK_USB_DEBUG;
                        proceedLaunch();
                    }
                }
                break;
            }

            case CHECK_USB_DEBUG: {

                // The setting is read with a default of 0, so a missing value counts as disabled
                // and only the value 1 blocks.
                final int adbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                LOG3.debug(adbEnabled, "device usb-debugging is enable: {}");
                if (adbEnabled == 1) {
                    // launchStep stays CHECK_USB_DEBUG, so the check runs again on resume, for
                    // example after debugging is switched off.
                    MaterialAlert.show(
                            this,
                            getString(R.string.title_info),
                            getString(2131820681),
                            getString(R.string.know),
                            (dialog, which) -> SplashActivity.this.finish()
                    );
                } else {

                    launchStep = LaunchStep.INIT_FCM;
                    proceedLaunch();
                }
                break;
            }

            case INIT_FCM: {
                // The step advances before the request, so the next call to proceedLaunch lands on
                // PRIVATE_ANNOUNCE.
                launchStep = LaunchStep.PRIVATE_ANNOUNCE;

                // Token retrieval is asynchronous. The CallbackAdapter with mode 7 receives the
                // completed task, and this stage returns without recursing.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new CallbackAdapter(7, this));
                break;
            }
            case PRIVATE_ANNOUNCE: {
                // Set first, so every path out of this stage, including the error path, continues
                // with DONE.
                launchStep = LaunchStep.DONE;
                LOG3.debugText("LaunchStep.privateAnnounce");

                // Non-MAIN launches skip this notice, as they skip the NOTIFY_START notice.
                if (launchAction != LaunchAction.MAIN) {

                    proceedLaunch();

                } else {

                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    // Shown while the privateAnnounce preference is true, which is its default.
                    // The agree and disagree buttons go to ButtonClickHandler with mode 2.
                    if (preferences.getBoolean("privateAnnounce", true)) {

                        LOG3.infoText("notify private announce");
                        try {
                            View messageView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_be_aware, null);
                            ((TextView) messageView.findViewById(R.id.subject)).setText(Html.fromHtml(getString(R.string.dialog_body_hint8)));
                            View titleView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.title, null);
                            ((TextView) titleView.findViewById(R.id.headline)).setText(getString(R.string.dialog_title_warning));

                            DialogBuilder.build(this, titleView, messageView, getString(R.string.iSee), getString(R.string.disagree), new ButtonClickHandler(this, 2));
                        } catch (Exception e) {
                                // If building the dialog fails, the notice is recorded as seen and
                                // startup continues rather than stalling at this stage.
                                preferences.edit().putBoolean("privateAnnounce", false).apply();
                                launchStep = LaunchStep.DONE;
                                proceedLaunch();
                        }

                    } else {

                        launchStep = LaunchStep.DONE;
                        proceedLaunch();

                    }
                }


                break;
            }

            case DONE: {
                LOG3.info(launchAction, "launchNext mLaunchAction: {}");
                // MAIN and GO_PAGE both post SplashRunnable mode 1 after 800 ms, and
                // NOTIFY_DEFAULT posts mode 2. Any other action closes the splash.
                switch (launchAction) {

                    case MAIN:
                    case GO_PAGE:
                        new Handler().postDelayed(new SplashRunnable(this,1), 800);
                        break;
                    case NOTIFY_DEFAULT:
                        new Handler().postDelayed(new SplashRunnable(this,2), 800);
                        break;
                    default:
                        SplashActivity.this.finish();

                }
                break;
            }

            default:
                // do nothing
        }
    } // end of proceedLaunch

    public final void processIntent(Intent intent) {
        // Cleared first, so a branch that finishes early leaves no launch action from an earlier
        // intent behind.
        launchAction = null;

        // Every intent restarts the checks from the first stage.
        launchStep = LaunchStep.NOTIFY_START;
        action = intent.getAction();
        LOG3.debug(action, "processIntent: action= {}");
        LOG3.debug(intent.getComponent(), "processIntent: comp= {}");

        // An intent without an action is handled as the default action, which maps to MAIN.
        if (action == null) {
            action = "com.pelvovan.beepay.ACTION_DEFAULT";
        }

        switch (action) {
            case "com.pelvovan.beepay.ACTION_DEFAULT":
                launchAction = LaunchAction.MAIN;
                break;
            case Intent.ACTION_VIEW:
                Uri data = intent.getData();
                // 查詢參數可能含有 accessToken，不寫入 log
                LOG3.info(data.buildUpon().clearQuery().build().toString(), "data: {}");
                {
                    // The URI host picks the deep-link kind. For example, host pay goes to the
                    // payment-result page, and a missing or unknown host opens the main flow.
                    host = data.getHost();
                    if (host == null) {
                        host = "default";
                    }
                    LOG3.debug(host, "process webAction: {}");
                    switch (host) {
                        case "pay": {
                            LOG3.info(data.getBooleanQueryParameter("AppToApp", false), "extra appToApp: {}");
                            String from = data.getQueryParameter("from");
                            String accessToken = data.getQueryParameter("accessToken");
                            String maskedToken = accessToken == null ? null : "***";
                            LOG3.debugFormat("extra from: {}, accessToken: {}", from, maskedToken);
                            // Both from and accessToken must be present. Otherwise the splash
                            // closes without a launch action.
                            if (from == null || accessToken == null) {
                                LOG3.warnPair(from, maskedToken);
                                finish();
                                return;
                            }

                            // The token is form-encoded into the route. For example, accessToken
                            // "a b" becomes accessToken=a+b.
                            redirectUrl = getString(R.string.hostUrl) + "/redirect?pageUri=/payment/billRealResultFromOuter?accessToken=" + urlEncode(accessToken);
                            launchAction = LaunchAction.GO_PAGE;
                            return;
                        }
                        case "ebill": {
                            String sn = data.getQueryParameter("sn");
                            if (sn == null) {
                                LOG3.warn(sn, "sn: {} is empty.");
                                finish();
                                return;
                            } else {
                                // sn is encoded the same way into the ebill result route, and a
                                // missing sn closes the splash above.
                                redirectUrl = getString(R.string.hostUrl) + "/redirect?pageUri=/payment/billRealResultFromEbill?sn=" + urlEncode(sn);
                                launchAction = LaunchAction.GO_PAGE;
                                return;
                            }
                        }
                        case "water": {
                            String waterData = data.getQueryParameter("data");
                            if (waterData == null) {
                                LOG3.warn(waterData, "wData: {} is empty.");
                                finish();
                                return;
                            }

                            LOG3.debug(waterData, "wData: {} ");

                            String encodedData;
                            try {
                                // Uses the same UTF-8 form encoding as urlEncode. UTF-8 is a
                                // charset every Java platform must support.
                                encodedData = URLEncoder.encode(waterData, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                throw new AssertionError(e);
                            }
                            redirectUrl = getString(R.string.hostUrl) + "/redirect?pageUri=/payment/billRealResultFromWater?data=" + encodedData;
                            launchAction = LaunchAction.GO_PAGE;
                            return;
                        }
                        case "scanBarCode":
                            // The scan page takes no parameters.
                            redirectUrl = getString(R.string.hostUrl) + "/redirect?pageUri=scanBarCode";
                            launchAction = LaunchAction.GO_PAGE;
                            return;
                        default:
                            // Any other host, including the "default" placeholder, falls back to
                            // the normal main flow.
                            launchAction = LaunchAction.MAIN;
                            return;
                    }
                }
            case "com.pelvovan.beepay.ACTION_NOTIFICATION":
                // Notification intents are accepted only when they name the component class
                // SplashActivityPri, compared case-insensitively. Anything else closes the splash.
                if (intent.getComponent() == null || !"com.pelvovan.beepay.SplashActivityPri".equalsIgnoreCase(intent.getComponent().getClassName())) {
                    LOG3.info(intent.getComponent(), "component class name {} not match !!");
                    finish();
                    return;
                }  else {
                    LOG3.info(intent.getComponent(), "component class name {} match ok !!");
                    // The notification that launched this intent is cancelled by id, and 3337 is
                    // used when the extra is absent.
                    final int notifyId = intent.getIntExtra("com.pelvovan.beepay.notifyId", 3337);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(notifyId);

                    String notifyType = intent.getStringExtra("com.pelvovan.beepay.notifyType");
                    LOG3.info(notifyType, "receiving notification: type= {}");
                    // The plain message type and any unknown type go to NOTIFY_DEFAULT. Only the
                    // redirect-to-query type builds a page URL.
                    switch (notifyType) {
                        case "com.pelvovan.beepaynotifyMessage":
                        default:
                            launchAction = LaunchAction.NOTIFY_DEFAULT;
                            break;
                        case "com.pelvovan.beepaynotifyRedirectToQuery":
                            String bid;
                            String btype;
                            String bclass;
                            String qtype;
                            String qd1;
                            String qd2;
                            String qd3;
                            String qd4;
                            String qd5;
                            try {
                                bid = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_bid");
                                btype = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_btype");
                                bclass = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_bclass");
                                qtype = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qtype");
                                qd1 = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd1");
                                qd2 = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd2");
                                qd3 = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd3");
                                qd4 = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd4");
                                qd5 = intent.getStringExtra("com.pelvovan.beepaynotifyRedirectToQuery_qd5");
                                // bid, btype, bclass, qtype and qd1 are mandatory. A missing one
                                // throws into the catch below, which downgrades the launch to
                                // NOTIFY_DEFAULT.
                                if (TextUtils.isEmpty(bid) || TextUtils.isEmpty(btype) || TextUtils.isEmpty(bclass) || TextUtils.isEmpty(qtype) || TextUtils.isEmpty(qd1)) {
                                    throw new Exception("缺少必要參數. " + bid + " " + btype + " " + bclass + " " + qtype + " " + qd1);
                                }
                                redirectUrl = getString(R.string.hostUrl) + "/redirect?pageUri=";
                                String encodedQd1;
                                try {
                                    encodedQd1 = URLEncoder.encode(qd1, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    throw new AssertionError(e);
                                }
                                // Each value is encoded once here, and the whole route is encoded
                                // again below because it travels as the single pageUri value. For
                                // example, bid "a&b" becomes a%26b in the route and a%2526b in
                                // redirectUrl.
                                String route = "/payment/payByNotify?bid=" + urlEncode(bid) + "&btype=" + urlEncode(btype) + "&bclass=" + urlEncode(bclass)
                                        + "&qtype=" + urlEncode(qtype)
                                        + "&qd1=" + encodedQd1;
                                // qd2 to qd5 are optional and are appended in order only when
                                // non-empty.
                                if (!TextUtils.isEmpty(qd2)) {
                                    route += ("&qd2=" + urlEncode(qd2));
                                }
                                if (!TextUtils.isEmpty(qd3)) {
                                    route += ("&qd3=" + urlEncode(qd3));
                                }
                                if (!TextUtils.isEmpty(qd4)) {
                                    route += ("&qd4=" + urlEncode(qd4));
                                }
                                if (!TextUtils.isEmpty(qd5)) {
                                    route += ("&qd5=" + urlEncode(qd5));
                                }
                                String encodedRoute;
                                try {
                                    encodedRoute = URLEncoder.encode(route, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    throw new AssertionError(e);
                                }
                                // The result is hostUrl, then /redirect?pageUri=, then the encoded
                                // route. The deep-link branches instead append their routes
                                // unencoded.
                                redirectUrl += encodedRoute;

                                launchAction = LaunchAction.GO_PAGE;

                            } catch (Exception e) {
                                LOG3.error("", e);
                                // Any failure while building the URL falls back to the default
                                // notification launch rather than closing the splash.
                                launchAction = LaunchAction.NOTIFY_DEFAULT;
                            }
                    }
                    break;
                }
            default:
                // Unrecognised actions open the main flow.
                launchAction = LaunchAction.MAIN;
        }
    }

    /**
     * Applies UTF-8 form encoding: spaces become + and reserved characters become %XX escapes.
     * UTF-8 is always available, so the AssertionError branch is not expected to run.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
