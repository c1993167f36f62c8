/*
 * Exercises SplashActivity's later launch steps by creating it on a crafted intent, setting
 * launchStep to INIT_FCM and calling proceedLaunch directly. Outcomes are read from the dialogs
 * Robolectric records, the preferences, the SessionStore behind AuthClient's config provider, and
 * the MainActivity intent started once the paused main looper has advanced 800 ms; its browse-url
 * extra names the page. The FirebaseMessaging stub's static token is shared by every test in the
 * process, so the @After hook clears it.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import auth.AuthClient;
import helpers.LaunchStep;
import helpers.SplashRunnable;
import inject.CachedProvider;
import twid.SessionStore;

/**
 * SplashActivity's steps behind its launch checks: each run starts the activity on an intent,
 * then goes on at the step after CHECK_USB_DEBUG (the checks themselves stay in force).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {
    private static final String PKG = "com.pelvovan.beepay";
    /**
     * Every expected page starts with this prefix; deep-link paths are appended as they are,
     * notification pages URL-encoded, as the expectations below show.
     */
    private static final String HOST = "http://127.0.0.1:8080/redirect?pageUri=";

    @After
    public void noToken() {
        // The token is static, so without this one test's token would reach the next one.
        FirebaseMessaging.setToken(null);
    }

    /** Creates the splash on the intent (processIntent runs) without resuming it into the checks. */
    private static SplashActivity create(Intent intent) {
        // Only create() runs, so the activity never resumes into the checks; the tests drive the
        // later steps themselves.
        return Robolectric.buildActivity(SplashActivity.class, intent).create().get();
    }

    /** Goes on at INIT_FCM; answers the browseUrl of the MainActivity started 800 ms after DONE. */
    private static String pastTheChecks(SplashActivity activity) {
        // Setting the field skips every step before INIT_FCM, and proceedLaunch then goes on from
        // there.
        activity.launchStep = LaunchStep.INIT_FCM;
        activity.proceedLaunch();
        idle();
        return started(activity);
    }

    private static String started(SplashActivity activity) {
        // Advancing the clock 800 ms lets the delayed start run; with less, next would be null and
        // next.getComponent() would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The extra is null when the start goes to the home page, as the MAIN tests assert.
        return next.getStringExtra(SplashRunnable.EXTRA_BROWSE_URL);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent main() {
        return new Intent(Intent.ACTION_MAIN).setClassName(PKG, PKG + ".SplashActivity");
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(PKG, PKG + ".SplashActivity");
    }

    private static Intent notification(String type) {
        // notifyId 7 matches the notification posted in the test, and notifyType is the package
        // with the type appended and no dot, for example "com.pelvovan.beepaynotifyMessage".
        return new Intent(PKG + ".ACTION_NOTIFICATION").setClassName(PKG, PKG + ".SplashActivityPri")
                .putExtra(PKG + ".notifyId", 7).putExtra(PKG + ".notifyType", PKG + type);
    }

    /** The notice shows only for MAIN while notifyStart holds: else the first dialog is the checks'. */
    @Test
    public void noticeOnlyForMainWhilePreferenceHolds() {
        SplashActivity link = Robolectric.buildActivity(SplashActivity.class, view("beepay://scanBarCode")).setup().get();
        String tempered = link.getString(R.string.tempered);
        // For a VIEW intent no notice is shown, so the first dialog is the tempered refusal.
        assertEquals(tempered, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The file is the one Activity.getPreferences uses for SplashActivity (its local class
        // name), and commit writes synchronously, so the next activity reads false.
        RuntimeEnvironment.getApplication().getSharedPreferences("SplashActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("notifyStart", false).commit();
        // Resetting makes the next latest dialog one shown by the new activity.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SplashActivity.class, main()).setup();
        assertEquals(tempered, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** MAIN: the FCM token becomes the push id, the privacy notice is agreed once, then the home page. */
    @Test
    public void mainStartRegistersTokenAgreesPrivacyAndOpensHome() {
        FirebaseMessaging.setToken("fcm-token-1");
        SplashActivity activity = create(main());
        activity.launchStep = LaunchStep.INIT_FCM;
        activity.proceedLaunch();
        idle();
        // The config provider is a CachedProvider whose value is the SessionStore; the FCM token
        // must end up as its pushId.
        SessionStore session = (SessionStore) ((CachedProvider) AuthClient.getComponent().configProvider).get();
        assertEquals("fcm-token-1", session.pushId);

        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_warning),
                ((TextView) shadowOf(privacy).getCustomTitleView().findViewById(R.id.headline)).getText().toString());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null browse url means the home page.
        assertNull(started(activity));
        // Defaulting to true makes the assertion fail if the key was never written.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("privateAnnounce", true));

        // Agreed once: the next start goes straight on.
        ShadowAlertDialog.reset();
        assertNull(pastTheChecks(create(main())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** No token: the launch goes on to the privacy notice; refusing it ends the start. */
    @Test
    public void tokenFailureGoesOnAndRefusedPrivacyFinishes() {
        // With no token set, the stub falls back to the fcm.token property; when that is unset,
        // getToken answers a failed Task.
        FirebaseMessaging.setToken(null);
        SplashActivity activity = create(main());
        activity.launchStep = LaunchStep.INIT_FCM;
        activity.proceedLaunch();
        idle();
        // The negative button refuses the privacy notice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Deep links open their page under hostUrl; a missing parameter finishes the start. */
    @Test
    public void deepLinksOpenTheirPageOrFinish() {
        // Uri decodes "a%2Bb%20c" to "a+b c", and form encoding turns it back into "a%2Bb+c" ('+'
        // becomes %2B, a space becomes '+'); the from parameter does not appear in the page.
        assertEquals(HOST + "/payment/billRealResultFromOuter?accessToken=a%2Bb+c",
                pastTheChecks(create(view("beepay://pay?from=shop&accessToken=a%2Bb%20c"))));
        // The slash in "SN/1" is encoded as %2F.
        assertEquals(HOST + "/payment/billRealResultFromEbill?sn=SN%2F1",
                pastTheChecks(create(view("beepay://ebill?sn=SN/1"))));
        // "x%3D1%26y" is decoded to "x=1&y", then encoded back into the same text.
        assertEquals(HOST + "/payment/billRealResultFromWater?data=x%3D1%26y",
                pastTheChecks(create(view("beepay://water?data=x%3D1%26y"))));
        // The scanBarCode host is appended to the prefix as it is, with no slash.
        assertEquals(HOST + "scanBarCode", pastTheChecks(create(view("beepay://scanBarCode"))));

        // Each link lacks the parameter its route needs: accessToken, sn, or data (the water link
        // has sn but no data).
        for (String missing : new String[]{"beepay://pay?from=shop", "beepay://ebill", "beepay://water?sn=1"}) {
            // These finish while being created, so there is no need to go past the checks.
            assertTrue(missing, create(view(missing)).isFinishing());
        }
    }

    /** Notifications through the SplashActivityPri alias: the notice cleared, then their page. */
    @Test
    public void notificationIntentsOpenTheirPage() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted id matches notifyId 7, so an empty manager afterwards proves that this
        // notification was cancelled.
        manager.notify(7, new Notification());
        // The notify-list path is encoded whole: "/member/notifyList" becomes
        // "%2Fmember%2FnotifyList".
        String notifyPage = HOST + "%2Fmember%2FnotifyList";
        assertEquals(notifyPage, pastTheChecks(create(notification("notifyMessage"))));
        assertEquals(0, shadowOf(manager).size());

        // Query extras are keyed by the package plus "notifyRedirectToQuery_" and a name, for
        // example "com.pelvovan.beepaynotifyRedirectToQuery_bid".
        String q = PKG + "notifyRedirectToQuery_";
        Intent query = notification("notifyRedirectToQuery").putExtra(q + "bid", "B1").putExtra(q + "btype", "T")
                .putExtra(q + "bclass", "C").putExtra(q + "qtype", "Q").putExtra(q + "qd1", "a b").putExtra(q + "qd3", "3");
        // The query is built in the order bid, btype, bclass, qtype, qd1, qd3, with each value
        // form-encoded ("a b" becomes "a+b"), and then the whole path is encoded again, so '+'
        // shows as %2B and '&' as %26; no qd2 is given and none appears.
        assertEquals(HOST + "%2Fpayment%2FpayByNotify%3Fbid%3DB1%26btype%3DT%26bclass%3DC%26qtype%3DQ%26qd1%3Da%2Bb%26qd3%3D3",
                pastTheChecks(create(query)));
        query.removeExtra(q + "qd1");
        // Without qd1 the query notification falls back to the notify-list page.
        assertEquals(notifyPage, pastTheChecks(create(query)));

        Intent direct = notification("notifyMessage").setClassName(PKG, PKG + ".SplashActivity");
        // The same notification aimed at SplashActivity instead of the SplashActivityPri alias
        // finishes while being created.
        assertTrue(create(direct).isFinishing());
    }
}
