package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrotec.app.Home;
import com.syrotec.app.MainActivity;

import flutter.host.AccessibilityBridge.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The settings jobs: the phone drawer's language row, the TV rail, and the restart into the other language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {
    private static final String PHONE = "w360dp-h640dp-port-xhdpi";
    private static final String TV = "w960dp-h540dp-land-television-xhdpi";

    @Before @After public void freshProcess() throws Exception {
        Home.freshProcess();
    }

    private static void english() {
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
    }

    /** Dart's phone settings drawer on a 720x1280 screen: the header, then Account, General and Player rows. */
    private static Node[] drawer(String account, String general, String player) {
        return new Node[] {Home.node(1, "Settings", 40, 40, 400, 120, false), Home.node(2, account, 40, 300, 300, 400, true),
                Home.node(3, general, 40, 400, 300, 500, true), Home.node(4, player, 40, 500, 300, 600, true)};
    }

    /** Dart's TV settings rail on a 1920x1080 screen; the row with id focused has Flutter's focus. */
    private static Node[] rail(int focused) {
        String[] rows = {"Account", "General", "Player", "Audio", "Notifications", "Subscription and support", "Favorites", "Downloads"};
        Node[] nodes = new Node[rows.length];
        for (int i = 0; i < rows.length; i++)
            nodes[i] = new Node(i + 1, rows[i], new android.graphics.Rect(60, 200 + 100 * i, 460, 300 + 100 * i), true, i + 1 == focused);
        return nodes;
    }

    private static View content(MainActivity home) {
        return home.findViewById(android.R.id.content);
    }

    /** A finger's tap at the centre of a native view, through the activity. */
    private static void tap(MainActivity home, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        Home.idle(100);
    }

    private static void key(MainActivity home, int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test @Config(qualifiers = PHONE)
    public void phoneDrawerRowsPassAccountAndGeneralToFlutterAndLanguageOpensThePicker() throws Exception {
        english();
        MainActivity home = Home.start().get();
        List<String> touches = new ArrayList<>();
        home.flutterView.setOnTouchListener((view, event) -> touches.add(event.getActionMasked() + "@" + (int) event.getX() + "," + (int) event.getY()));
        Home.show(home, drawer("Account", "General", "Player"));
        tap(home, Home.find(content(home), "Account"));
        tap(home, Home.find(content(home), "General"));
        // Each tap reaches Flutter as a press and release on the centre of its own row.
        assertEquals(Arrays.asList("0@170,350", "1@170,350", "0@170,450", "1@170,450"), touches);
        tap(home, Home.find(content(home), "App language"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals("English", picker.getListView().getAdapter().getItem(1));
        assertEquals(4, touches.size());
    }

    @Test @Config(qualifiers = TV)
    public void tvRailAnswersTheRemoteAndItsLanguageRowOpensThePicker() throws Exception {
        english();
        MainActivity home = Home.start().get();
        List<Object> clicks = new ArrayList<>();
        home.engine.messenger.dart.put("flutter/semantics", (call, result) -> clicks.add(call.b));
        Home.show(home, rail(-1));
        LinearLayout rows = (LinearLayout) ((ScrollView) Home.find(content(home), "App language").getParent().getParent()).getChildAt(0);
        assertEquals(9, rows.getChildCount());
        assertTrue(rows.getChildAt(0).hasFocus());
        key(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(rows.getChildAt(0).hasFocus());
        key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(rows.getChildAt(2).hasFocus());
        // OK clicks General's Flutter row on release.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(clicks.isEmpty());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Arrays.asList(Arrays.asList(2, AccessibilityNodeInfo.ACTION_CLICK)), clicks);
        key(home, KeyEvent.KEYCODE_DPAD_UP);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.dismiss();
        // Sideways into Flutter's content; Right comes back to the row Flutter has focused.
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(home.flutterView.hasFocus());
        Home.show(home, rail(3));
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(rows.getChildAt(3).hasFocus());
        assertEquals(1, clicks.size());
    }

    @Test @Config(qualifiers = PHONE)
    public void choosingEnglishRestartsTheAppInEnglish() throws Exception {
        ShadowProcess.setPid(4101);
        MainActivity home = Home.start().get();
        assertEquals("libapp.so", home.engine.library);
        Home.show(home, drawer("\u0627\u0644\u062d\u0633\u0627\u0628", "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a", "\u0627\u0644\u0645\u0634\u063a\u0644"));
        tap(home, Home.find(content(home), "\u0644\u063a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Home.idle(500);
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(EvoRestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(4101, restart.getIntExtra("old_pid", -1));
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // EvoRestartActivity in its own process ends the old one, waits for it to go, then opens sign-in in a new task.
        ShadowProcess.setPid(4102);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo old = new ActivityManager.RunningAppProcessInfo(home.getPackageName(), 4101, null);
        old.uid = android.os.Process.myUid();
        shadowOf(manager).setProcesses(Arrays.asList(old));
        ActivityController<EvoRestartActivity> restarter = Robolectric.buildActivity(EvoRestartActivity.class, restart).setup();
        assertTrue(ShadowProcess.wasKilled(4101));
        Home.idle(200);
        assertEquals(null, shadowOf(restarter.get()).getNextStartedActivity());
        shadowOf(manager).setProcesses(new ArrayList<>());
        Home.idle(100);
        Intent signIn = shadowOf(restarter.get()).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signIn.getFlags());
        assertFalse(ShadowProcess.wasKilled(4102));
        restarter.pause().stop();
        assertTrue(ShadowProcess.wasKilled(4102));

        // The new process runs the English build of the UI, and the native rows and exit prompt are English.
        freshProcess();
        MainActivity english = Home.start().get();
        assertEquals("libkaser_ui_en.so", english.engine.library);
        Home.show(english, drawer("Account", "General", "Player"));
        assertTrue(Home.find(content(english), "App language") != null);
        english.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        english.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Home.idle(100);
        assertTrue(Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Exit the app?") != null);
    }

    @Test public void oneRestartPerChangeAwayFromTheBootLanguage() {
        LocaleReloadDecision decision = new LocaleReloadDecision(true);
        assertFalse(decision.claim(true, true));
        assertFalse(decision.claim(false, false));
        assertTrue(decision.claim(false, true));
        assertFalse(decision.claim(false, true));
        decision.failed();
        assertTrue(decision.claim(false, true));
    }

    @Test public void languageChoiceNamesTheEnglishLibraryOnlyForTheAppLibrary() {
        assertEquals("libkaser_ui_en.so", OriginalLanguageChoice.choose("libapp.so", false));
        assertEquals("libapp.so", OriginalLanguageChoice.choose("libapp.so", true));
        assertEquals("libflutter.so", OriginalLanguageChoice.choose("libflutter.so", false));
        assertEquals(null, OriginalLanguageChoice.choose(null, false));
    }

    @Test public void englishLabelsMapTheCallersExactTextsAndLeaveOthers() {
        assertEquals("Back", OriginalLabels.english("\u0631\u062c\u0648\u0639"));
        assertEquals("Back", OriginalLabels.english("\u0627\u0644\u0639\u0648\u062f\u0629"));
        assertEquals("\u22125s", OriginalLabels.english("\u22125\u062b"));
        assertEquals("  (press Save)", OriginalLabels.english("  (\u0627\u0636\u063a\u0637 \u062d\u0641\u0638)"));
        assertEquals(" \u0631\u062c\u0648\u0639", OriginalLabels.english(" \u0631\u062c\u0648\u0639"));
        english();
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        OriginalLabels.reload(text, "\u0625\u063a\u0644\u0627\u0642");
        assertEquals("Close", text.getText().toString());
        android.text.SpannableString styled = new android.text.SpannableString("\u0625\u063a\u0644\u0627\u0642");
        OriginalLabels.reload(text, styled);
        assertEquals("\u0625\u063a\u0644\u0627\u0642", text.getText().toString());
        // The player's labels follow the stored choice once the player has set up its context.
        OriginalLabels.playerContext(RuntimeEnvironment.getApplication());
        assertEquals("Player", OriginalLabels.player("\u0627\u0644\u0645\u0634\u063a\u0644"));
    }
}
