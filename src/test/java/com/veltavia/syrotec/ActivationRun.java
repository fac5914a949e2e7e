package com.veltavia.syrotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.ActivationPanel;

/** Test and README helpers: the panel stand-in on loopback and the launcher as the manifest starts it. */
final class ActivationRun {
    private ActivationRun() {}

    /** Starts the panel stand-in (or a subclass) and points the "panel" setting at it. */
    static <T extends ActivationPanel> T point(T panel) {
        ShadowSystemProperties.override("debug.kaser.panel", panel.origin());
        return panel;
    }

    static ActivationPanel panel() throws Exception {
        return point(new ActivationPanel(keystore(), password()));
    }

    static File keystore() { return new File("stubs/activation-panel.p12"); }

    static char[] password() { return "loopback".toCharArray(); }

    /** The launcher as the manifest's launcher intent starts it, through create..resume. */
    static ActivityController<ActivationActivity> launch(boolean recovery) {
        return launcher(recovery).setup();
    }

    /** Its controller before onCreate; what onCreate shows stays until the looper runs. */
    static ActivityController<ActivationActivity> launcher(boolean recovery) {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(name);
        assertTrue(ActivationActivity.class.getName().equals(intent.getComponent().getClassName()));
        if (recovery) intent.putExtra("activation_recovery", true);
        return Robolectric.buildActivity(ActivationActivity.class, intent);
    }

    /** Runs the main looper, letting the app's worker threads answer, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 400 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static View content(ActivationActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static KaserLoginScene scene(ActivationActivity activity) {
        View content = content(activity);
        return content instanceof KaserLoginScene ? (KaserLoginScene) content : null;
    }

    /** Ends the intro as a click would and waits for the sign-in screen. */
    static KaserLoginScene signIn(ActivationActivity activity) throws InterruptedException {
        if (content(activity) instanceof KaserLoginIntro) content(activity).performClick();
        until(() -> scene(activity) != null);
        return scene(activity);
    }

    /** The visible texts and hints of a view tree, in drawing order. */
    static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) into.add(text.getText().toString());
            else if (text.getHint() != null) into.add(text.getHint().toString());
        }
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), into);
        return into;
    }

    static List<String> texts(View view) { return texts(view, new ArrayList<>()); }
}
