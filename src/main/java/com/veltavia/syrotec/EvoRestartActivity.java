/*
 * Relaunches the app's activation screen once an older process of the same app has ended. onCreate
 * reads the old process id from the launching intent and shows a full-screen status text. The
 * first onResume kills that process if it still runs under this uid and package, then posts
 * reopen. reopen polls every 50 ms until the old process is gone or about 100 retries pass, starts
 * the activation activity in a new cleared task and finishes. onStop then kills this process, but
 * only once that launch has succeeded.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

/** Ends the previous app process, waits until it is gone, then relaunches ActivationActivity. */
public final class EvoRestartActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    /**
     * Stays -1 when the intent has no "old_pid" extra, which skips the kill in onResume.
     */
    private int oldPid;
    private int attempts;
    private boolean visible;
    private boolean begun;
    /**
     * Set only after startActivity returns; onStop relies on it before killing this process.
     */
    private boolean launched;
    private final Runnable reopen = new Runnable() {
        @Override public void run() {
            // A callback still posted after the screen was paused, closed or already relaunched
            // does nothing.
            if (!visible || isFinishing() || isDestroyed() || launched) return;
            // The worst case is about 100 × 50 ms = 5 seconds of waiting, after which the relaunch
            // goes ahead anyway. attempts is never reset, so a later resume does not restart the
            // count.
            if (ownedMainExists() && ++attempts <= 100) {
                ui.postDelayed(this, 50L);
                return;
            }
            try {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), "com.veltavia.syrotec.ActivationActivity");
                // NEW_TASK with CLEAR_TASK starts the activation screen in a fresh task rather
                // than on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                launched = true;
                finish();
            } catch (RuntimeException ignored) {
                status.setText("تم حفظ القائمة. أعد فتح التطبيق للمتابعة.");
            }
        }
    };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        oldPid = getIntent().getIntExtra("old_pid", -1);
        status = new TextView(this);
        status.setText("جارٍ إعادة فتح التطبيق…");
        status.setTextSize(22); status.setTextColor(0xFFFFFFFF);
        status.setGravity(Gravity.CENTER); status.setBackgroundColor(Color.rgb(12, 18, 29));
        setContentView(status);
    }
    private boolean ownedMainExists() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matching uid and process name as well as pid stops a reused pid from another app or
            // process from counting as the old one.
            if (process.pid == oldPid && process.uid == android.os.Process.myUid()
                    && getPackageName().equals(process.processName)) return true;
        }
        return false;
    }
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // begun limits the kill to the first resume; later resumes only restart polling.
        if (!begun) {
            begun = true;
            if (oldPid > 0 && oldPid != android.os.Process.myPid() && ownedMainExists()) {
                Log.i("EvoRefresh", "native bootstrap ready; clean process handoff");
                android.os.Process.killProcess(oldPid);
            }
        }
        ui.post(reopen);
    }
    /**
     * Removing the callback stops polling while hidden; the next onResume posts it again.
     */
    @Override protected void onPause() { visible = false; ui.removeCallbacks(reopen); super.onPause(); }
    @Override protected void onStop() { super.onStop(); if (launched) android.os.Process.killProcess(android.os.Process.myPid()); }
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Back is ignored so the handoff cannot be interrupted.
     */
    @Override public void onBackPressed() {}
}
