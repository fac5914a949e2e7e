/*
 * The app's home: hosts the Flutter UI on the engine and joins the app's fixes to it. Creation
 * first lets ContentRefreshGate roll back or start a catalog refresh, then starts the engine (and
 * RemoteSync's command poll, which follows every screen opened from here); the
 * engine gets the app's channel to Dart (kept in yg1.s) and the factory of its inline video views
 * ("syrotec/exo"). Keys and touches pass the home fixes before Flutter, and Back with nothing left
 * to pop in Dart asks before leaving. Dart's "openPlayer" call hands its request to the native
 * player through PendingRequests; p holds that call until the player's result answers it.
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
import com.veltavia.syrotec.MobileLiveControls;
import com.veltavia.syrotec.OriginalContinueEntry;
import com.veltavia.syrotec.OriginalHistoryRoute;
import com.veltavia.syrotec.RemoteSync;
import com.veltavia.syrotec.TvSidebarRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import flutter.host.FlutterActivity;
import flutter.host.FlutterEngine;
import unnamed.ExoPlatformView;
import unnamed.MapEntry;
import unnamed.PendingRequests;
import unnamed.PlayerRequest;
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
        RemoteSync.watch(this);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        yg1.s = new di0(engine.messenger, "syrotec/native");
        yg1.s.b(this::onMethodCall);
        engine.registerViewFactory("syrotec/exo", (context, id, args) -> new ExoPlatformView(context, id, engine.messenger));
    }

    private void onMethodCall(zh0 call, ci0 result) {
        if ("openPlayer".equals(call.a)) open(call, result);
        else result.b();
    }

    /** Arguments are named after PlayerRequest's fields; channelLocked is a list of booleans. */
    private void open(zh0 call, ci0 result) {
        List<?> locked = list(call, "channelLocked");
        boolean[] channelLocked = new boolean[locked.size()];
        for (int i = 0; i < channelLocked.length; i++) channelLocked[i] = Boolean.TRUE.equals(locked.get(i));
        Number index = (Number) call.a("index");
        PlayerRequest request = new PlayerRequest(list(call, "channels"), list(call, "channelNames"),
                index == null ? 0 : index.intValue(), channelLocked, list(call, "dubNames"), list(call, "dubKeys"),
                Boolean.TRUE.equals(call.a("isLive")), list(call, "dubTypes"), list(call, "channelLabels"),
                list(call, "keys"), list(call, "values"), (String) call.a("contextKey"), (String) call.a("sourceLabel"));
        String key = UUID.randomUUID().toString();
        synchronized (PendingRequests.INSTANCE) {
            PendingRequests.pending = new MapEntry(key, request);
        }
        Intent intent = new Intent(this, Player4KActivity.class)
                .putExtra("syrotec.player.request", key).putExtra("index", request.index);
        // Live launches are marked on every device, as LiveSession.launch marks its own:
        // OriginalHistoryRoute holds only marked launches.
        if (request.isLive) MobileLiveControls.prepareLiveIntent(intent, true);
        // Kept before the launch: an in-place switch may answer it from inside the launch.
        p = result;
        r = request.index;
        try {
            OriginalHistoryRoute.launch(this, intent, 4242);
        } catch (RuntimeException e) {
            p = null;
            PendingRequests.INSTANCE.remove(key);
            result.c(null, "player", e.getMessage());
        }
    }

    private static ArrayList<Object> list(zh0 call, String key) {
        Object value = call.a(key);
        return value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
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
