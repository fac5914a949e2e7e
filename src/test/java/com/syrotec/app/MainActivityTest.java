package com.syrotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetor.fix.PosterCache;
import com.raldetor.refresh.CatalogTransaction;

import flutter.host.FlutterView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MainActivityTest {
    @Test public void opensHomeOnTheEngineWithTheTvRenderScale() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
        MainActivity home = Home.start().get();
        FlutterView view = home.flutterView;
        // The English build of the UI library, as the app's language choice names it.
        assertEquals("libkaser_ui_en.so", home.engine.library);
        assertTrue(view.isAttachedToWindow());
        assertEquals(1920, view.getWidth());
        assertEquals(1600, view.physicalWidth);
        assertEquals(900, view.physicalHeight);
        assertEquals(2f * 0.8333f, view.devicePixelRatio, 1e-4);
        assertEquals(1.2f, view.rootTransform[0], 1e-3);
        assertTrue(home.engine.jni.semanticsEnabled);
    }

    @Test public void dueColdStartRefreshesTheCatalogAndCommitsItOnHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File catalog = Home.catalog(app, "[0,1,\"Old\"]\n");
        SharedPreferences gate = app.getSharedPreferences("kaser_catalog_refresh_v1", Context.MODE_PRIVATE);
        long dayAgo = System.currentTimeMillis() - 25 * 3600_000L;
        gate.edit().putString("fingerprint." + Home.SCOPE, CatalogTransaction.fingerprint(catalog))
                .putInt("home_probe.versionCode", 1).putLong("success." + Home.SCOPE, dayAgo).commit();
        MainActivity home = Home.start().get();
        // Moved aside before the engine started, so Dart loads the catalog anew.
        assertEquals(0, catalog.list().length);
        Home.catalog(app, "[0,1,\"Old\"]\n[0,2,\"New\"]\n");
        Home.show(home, Home.home());
        assertTrue(Home.until(() -> gate.getLong("success." + Home.SCOPE, 0) > dayAgo));
        assertEquals(CatalogTransaction.fingerprint(catalog), gate.getString("fingerprint." + Home.SCOPE, ""));
        assertTrue(Home.until(() -> !new File(app.getFilesDir(), "kaser_catalog_refresh_transaction").exists()));
    }

    @Test public void browseScreenTurnsSemanticsOffUntilTheRecheck() throws Exception {
        MainActivity home = Home.start().get();
        Home.show(home, Home.node(1, "Categories", 0, 0, 400, 100, false), Home.node(2, "Search movies", 500, 0, 900, 100, true));
        assertFalse(home.engine.jni.semanticsEnabled);
        // The engine sends no tree while semantics are off.
        Home.show(home, Home.home());
        assertEquals(2, home.flutterView.bridge.g.size());
        Home.idle(4000);
        assertTrue(home.engine.jni.semanticsEnabled);
    }

    @Test public void homeHeaderSlotGetsTheLogoBadge() throws Exception {
        MainActivity home = Home.start().get();
        Home.show(home, Home.node(1, "Movies", 100, 300, 500, 600, true), Home.node(2, "Series", 600, 300, 1000, 600, true),
                Home.node(3, "", 900, 40, 980, 120, true));
        FrameLayout content = home.findViewById(android.R.id.content);
        View badge = content.getChildAt(content.getChildCount() - 1);
        assertTrue(badge instanceof ImageView);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // 10% of the 1080 px height, centred on the slot.
        assertEquals(108, place.width);
        assertEquals(940 - 54, place.leftMargin);
        assertEquals(80 - 54, place.topMargin);
    }

    @Test public void backOnHomeAsksBeforeLeaving() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
        MainActivity home = Home.start().get();
        back(home);
        Dialog prompt = ShadowDialog.getLatestDialog();
        View panel = prompt.getWindow().getDecorView();
        assertTrue(find(panel, "Exit the app?") != null);
        find(panel, "No").performClick();
        assertFalse(prompt.isShowing());
        assertFalse(home.isFinishing());
        back(home);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        assertTrue(home.isFinishing());
    }

    private static void back(MainActivity home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Home.idle(100);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterCacheShrinksAnOversizedPortraitPosterInTheImageCache() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "libCachedImageData");
        cache.mkdirs();
        File poster = new File(cache, "a1b2c3");
        Bitmap art = Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(poster)) {
            art.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        poster.setLastModified(System.currentTimeMillis() - 60_000);
        Home.set(PosterCache.class, "started", false);
        Home.start();
        // No key input for the idle window; the first pass comes 20 s after the surface attached.
        Home.idle(5000);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        for (int i = 0; i < 300 && bounds.outWidth != 480; i++) {
            Thread.sleep(100);
            BitmapFactory.decodeFile(poster.getPath(), bounds);
        }
        assertEquals(768, bounds.outHeight);
    }
}
