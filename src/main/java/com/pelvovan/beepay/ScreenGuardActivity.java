/*
 * Base activity that ignores taps while another window covers it and keeps its content out of
 * screenshots and screen recordings. Touch events flagged as obscured are consumed, and a warning
 * toast is shown at most once every two seconds. On creation the window gets FLAG_SECURE and white
 * status and navigation bars. An insets helper chosen by SDK level then requests light-style bars,
 * with the navigation bar only on API 27 and up.
 */
package com.pelvovan.beepay;

import insets.Api20InsetsController;
import insets.Api23InsetsController;
import insets.Api26InsetsController;
import insets.Api30InsetsController;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import appearance.InsetsAppearance;
import app.ui.ActivityBase;
import logging.Logger2;
import logging.LoggerFactory;

public abstract class ScreenGuardActivity extends ActivityBase {

    public static final Logger2 LOG = LoggerFactory.getLogger(ScreenGuardActivity.class);
    public long lastToastTime = 0;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // 畫面被其他視窗覆蓋時不處理觸控事件
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // lastToastTime starts at 0, so the first obscured touch always shows the toast. After
            // that the gap must exceed 2000 ms. For example, touches at t and t+1500 give one
            // toast, and a touch at t+2100 gives a second.
            if (currentTimeMillis - this.lastToastTime > 2000) {
                Toast.makeText(this, "偵測到APP畫面遭覆蓋，為了您的資料安全，請關閉覆蓋的應用程式後再繼續使用。", Toast.LENGTH_SHORT).show();
                this.lastToastTime = currentTimeMillis;
            }
            // Returning true reports the event as handled, so no view in the hierarchy receives
            // it.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 設定狀態列、導覽列顯示為 WHITE
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace(this, "inject activity component: {}");
        final Window window = getWindow();

        // 禁止截圖與錄影
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);

        getWindow().getDecorView();

        InsetsAppearance insetsController;

        // Uses the newest helper the device supports: API 30 and up, then 26, then 23, and the API
        // 20 helper for anything older.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insetsController =new Api30InsetsController(window);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            insetsController =new Api26InsetsController(window);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            insetsController =new Api23InsetsController(window);
        }
        else{
            insetsController =new Api20InsetsController(window);
        }

        insetsController.setLightStatusBars(true);
        // The light navigation-bar request is made only from O_MR1 (API 27).
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            insetsController.setLightNavigationBars(true);
        }

    }
}
