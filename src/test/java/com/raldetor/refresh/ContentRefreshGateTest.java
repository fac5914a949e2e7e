/*
 * Robolectric tests of the content refresh gate around MainActivity on a TV configuration, with
 * the tests acting as Dart through Home. Each test starts from a complete catalog for Home.SCOPE
 * whose fingerprint is stored as verified and whose last success is 25 hours old. Starting home
 * then begins a refresh that empties the catalog directory. An error screen, or 15 minutes without
 * a new verified catalog, recreates the activity and restores the verified catalog. Only three
 * large clickable home tiles record a success, and coming back after 16 minutes away starts a
 * refresh again.
 */
package com.raldetor.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrotec.app.Home;
import com.syrotec.app.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ContentRefreshGateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Gate keys are per scope: fingerprint. holds the verified catalog's fingerprint and success.
     * the last success time in wall-clock ms.
     */
    private final SharedPreferences gate = app.getSharedPreferences("kaser_catalog_refresh_v1", Context.MODE_PRIVATE);
    private File catalog;
    private String verified;

    @Before public void verifiedCatalogDayOld() throws Exception {
        catalog = Home.catalog(app, "[0,1,\"Old\"]\n");
        verified = CatalogTransaction.fingerprint(catalog);
        // Twenty-five hours back is past the 23 hours RefreshSchedule still counts as recent, so
        // the refresh is due at start.
        gate.edit().putString("fingerprint." + Home.SCOPE, verified).putInt("home_probe.versionCode", 1)
                .putLong("success." + Home.SCOPE, System.currentTimeMillis() - 25 * 3600_000L).commit();
    }

    @Test public void errorScreenDuringARefreshRecreatesHomeAndRollsBack() throws Exception {
        ActivityController<MainActivity> controller = Home.start();
        MainActivity first = controller.get();
        // Starting home prepared the refresh, which moved every catalog file aside.
        assertEquals(0, catalog.list().length);
        // Dart got part of the new catalog, then showed its error screen.
        Home.catalog(app, "[0,1,\"Half\"]\n");
        Home.show(first, Home.node(1, "Failed to load content", 100, 300, 1500, 600, false));
        assertNotSame(first, controller.get());
        // Equal fingerprints show the half catalog was replaced by the verified one.
        assertEquals(verified, CatalogTransaction.fingerprint(catalog));
        assertTrue(!new File(app.getFilesDir(), "kaser_catalog_refresh_transaction").exists());
    }

    @Test public void fifteenMinutesWithoutAVerifiedCatalogRollsBack() throws Exception {
        ActivityController<MainActivity> controller = Home.start();
        MainActivity first = controller.get();
        // Dart shows home, but its new catalog never arrives.
        Home.show(first, Home.home());
        // Showing home without a new verified catalog is not yet a success, and the activity is
        // not recreated either.
        assertSame(first, controller.get());
        Home.idle(15 * 60_000L);
        assertNotSame(first, controller.get());
        assertEquals(verified, CatalogTransaction.fingerprint(catalog));
    }

    @Test public void homeNeedsMoviesSeriesAndLiveAsLargeClickableTiles() throws Exception {
        MainActivity home = Home.start().get();
        Home.catalog(app, "[0,1,\"New\"]\n");
        long before = gate.getLong("success." + Home.SCOPE, 0);
        // A 200 by 100 Live TV tile is too small to count, and the next screen's tile is not
        // clickable, so neither records a success.
        Home.show(home, Home.node(1, "Movies", 100, 300, 500, 600, true), Home.node(2, "Series", 600, 300, 1000, 600, true),
                Home.node(3, "Live TV", 1100, 300, 1300, 400, true));
        Home.show(home, Home.node(1, "Movies", 100, 300, 500, 600, true), Home.node(2, "Series", 600, 300, 1000, 600, true),
                Home.node(3, "Live TV", 1100, 300, 1500, 600, false));
        assertEquals(before, gate.getLong("success." + Home.SCOPE, 0));
        // Arabic home tiles count too, and they win over an error text elsewhere on the screen.
        Home.show(home, Home.node(1, "\u0623\u0641\u0644\u0627\u0645", 100, 300, 500, 600, true),
                Home.node(2, "\u0645\u0633\u0644\u0633\u0644\u0627\u062a", 600, 300, 1000, 600, true),
                Home.node(3, "\u0627\u0644\u0628\u062b \u0627\u0644\u0645\u0628\u0627\u0634\u0631", 1100, 300, 1500, 600, true),
                Home.node(4, "Failed to load content", 100, 700, 1500, 800, false));
        // The success is written by background work, so the looper runs until the timestamp moves.
        assertTrue(Home.until(() -> gate.getLong("success." + Home.SCOPE, 0) > before));
    }

    @Test public void resumeAfterFifteenMinutesAwayRearmsTheRefresh() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Home.start();
        MainActivity first = controller.get();
        Home.show(first, Home.home());
        // While offline the due refresh is not begun, so all six files stay in place.
        assertEquals(6, catalog.list().length);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().stop();
        // Sixteen minutes pass while the activity is stopped and the network is back. Resuming
        // with focus recreates home and moves the catalog aside for a new load.
        Home.idle(16 * 60_000L);
        controller.start().resume().windowFocusChanged(true);
        Home.idle(1000);
        assertNotSame(first, controller.get());
        assertEquals(0, catalog.list().length);
    }
}
