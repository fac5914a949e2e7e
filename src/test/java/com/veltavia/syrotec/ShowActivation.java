package com.veltavia.syrotec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import stubs.ActivationPanel;

/**
 * The README's try-out (not part of the test run): starts the launcher under Robolectric with the
 * activation panel stand-in, runs the main looper and prints what the screen shows; with NATIVE
 * graphics it also writes target/activation.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowActivation {
    @Test public void show() throws Exception {
        try (ActivationPanel panel = ActivationRun.panel()) {
            System.out.println("panel stand-in at " + panel.origin());
            ActivityController<ActivationActivity> controller = ActivationRun.launch(false);
            ActivationActivity activity = controller.get();
            System.out.println("start: " + ActivationRun.content(activity).getClass().getSimpleName()
                    + ", " + ActivationRun.content(activity).getContentDescription());
            // The intro ends by itself after 6 s; the sign-in screen follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            ActivationRun.until(() -> ActivationRun.scene(activity) != null);
            controller.windowFocusChanged(true);
            // The device key poll runs 800 ms after the screen shows, while the window has focus.
            for (int second = 0; second < 8; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(250);
            }
            System.out.println("sign-in screen: " + ActivationRun.texts(ActivationRun.scene(activity)));
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream output = new FileOutputStream("target/activation.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                System.out.println("wrote target/activation.png");
            }
        }
    }
}
