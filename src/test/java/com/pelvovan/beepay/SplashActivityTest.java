/*
 * Drives a launcher start of SplashActivity through Robolectric's full lifecycle and checks what
 * the user sees: the version label, the start notice, then the refusal from the launch checks,
 * which shows again after a stop and resume and finishes the activity when confirmed.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The launcher's start: the version, the notice, then the signing check refuses this build,
     * again when the user leaves and comes back.
     */
    @Test
    public void launcherStartShowsNoticeThenTheChecksRefuse() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pelvovan.beepay", "com.pelvovan.beepay.SplashActivity");
        // setup() runs create, start and resume, so the start notice is already showing when it
        // returns.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity activity = controller.get();

        assertEquals("版本 : 1.4.4", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notify_start), shadowOf(notice).getMessage().toString());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's posted work lets the checks that follow the notice button show
        // their dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tempered), shadowOf(refusal).getMessage().toString());

        // After the stop–restart round trip, a one second idle gives any delayed start the time to
        // run; the null next activity then shows that the refusal still keeps MainActivity from
        // starting.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object proves the checks ran again on resume, rather than the first refusal
        // simply still being the latest.
        assertNotSame(refusal, again);
        assertEquals(activity.getString(R.string.tempered), shadowOf(again).getMessage().toString());

        // The first refusal's button still works after a second one is shown, and pressing it
        // finishes the activity.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
