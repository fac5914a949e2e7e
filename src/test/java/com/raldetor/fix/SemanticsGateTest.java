/*
 * Checks SemanticsGate.isBrowseScreen on label sets written straight into the accessibility bridge
 * of a started Home screen.
 */
package com.raldetor.fix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.syrotec.app.Home;

import flutter.host.AccessibilityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SemanticsGateTest {
    /**
     * Replaces the bridge's node map with one node per label, with ids from 0, then asks the gate.
     */
    private static boolean browse(AccessibilityBridge bridge, String... labels) {
        bridge.g.clear();
        for (int i = 0; i < labels.length; i++) bridge.g.put(i, new AccessibilityBridge.Node(i, labels[i], new Rect(), false, false));
        return SemanticsGate.isBrowseScreen(bridge);
    }

    @Test public void browseScreenNeedsTheCategoriesHeaderAndAShortSearchLabel() throws Exception {
        AccessibilityBridge bridge = Home.start().get().flutterView.bridge;
        assertTrue(browse(bridge, "Categories", "Search movies"));
        // The header matches whatever its case, and a padded non-English label still passes as the
        // search label.
        assertTrue(browse(bridge, " ابحث في المسلسلات ", "categories"));
        assertTrue(browse(bridge, "Movies", "Search", "الفئات"));
        // A long search label, no search label, or a header that only contains the word all fail.
        assertFalse(browse(bridge, "Categories", "Search the whole catalog of movies and series"));
        assertFalse(browse(bridge, "Categories", "Movies"));
        assertFalse(browse(bridge, "Search movies", "All categories"));
    }
}
