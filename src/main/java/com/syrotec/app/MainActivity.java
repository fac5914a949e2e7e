/*
 * The app's home: hosts the Flutter UI on the engine and joins the app's fixes to it. Creation
 * first lets ContentRefreshGate roll back or start a catalog refresh, then starts the engine; the
 * engine gets the app's channel to Dart (kept in yg1.s) and the factory of its inline video views.
 * Keys and touches pass the home fixes before Flutter, and Back with nothing left to pop in Dart
 * asks before leaving. p holds the Dart call that waits for the native player's result.
 */
package com.syrotec.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.raldetor.fix.SemanticsHub;
import com.raldetor.fix.live.LiveLaunch;
import com.raldetor.refresh.ContentRefreshGate;
import com.veltavia.syrotec.ExitConfirmation;
import com.veltavia.syrotec.OriginalContinueEntry;
import com.veltavia.syrotec.TvSidebarRemote;

import java.util.HashMap;
import java.util.Map;

import flutter.host.FlutterActivity;
import flutter.host.FlutterEngine;
import unnamed.ci0;
import unnamed.di0;
import unnamed.yg1;
import unnamed.zh0;

public class MainActivity extends FlutterActivity {
    /** The Dart call waiting for the open player's result; null while no player is open. */
    public Object p;
    /** The channel index the open player started on. */
    public int r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the engine starts, so Dart reads the catalog as the gate left it.
        ContentRefreshGate.beforeCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        yg1.s = new di0(engine.messenger, "syrotec/native");
        yg1.s.b(this::onMethodCall);
    }

    private void onMethodCall(zh0 call, ci0 result) {
        result.b();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SemanticsHub.key(event);
        return LiveLaunch.key(event) || OriginalContinueEntry.key(event)
                || TvSidebarRemote.key(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (OriginalContinueEntry.touchEvent(event) != 2) return super.dispatchTouchEvent(event);
        // The press already reached Flutter; its release is taken, so Flutter gets a cancel.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public boolean popSystemNavigator() {
        ExitConfirmation.request(this);
        return true;
    }

    /** Answers the waiting Dart call with the player's result. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object waiting = p;
        if (requestCode != 4242 || waiting == null) return;
        p = null;
        Intent result = data != null ? data : new Intent();
        Map<String, Object> reply = new HashMap<>();
        reply.put("index", result.getIntExtra("index", r));
        reply.put("action", result.hasExtra("action") ? result.getStringExtra("action") : "back");
        reply.put("catId", result.getStringExtra("catId"));
        reply.put("error", result.getStringExtra("error"));
        ((ci0) waiting).a(reply);
    }
}
