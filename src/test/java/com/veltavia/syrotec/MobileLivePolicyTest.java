package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MobileLivePolicyTest {
    @Test public void panelFillsTheSafeAreaLessMarginsInTwoColumnsAndADivider() {
        // 2x density: 16 px margins, 8 px padding, a 2 px divider; insets left 40, top 10, right 20.
        MobileLivePolicy.Layout layout = MobileLivePolicy.layout(1000, 500, 40, 10, 20, 0, 2f, 0);
        assertEquals(56, layout.left);
        assertEquals(26, layout.top);
        assertEquals(908, layout.width);
        assertEquals(458, layout.height);
        assertEquals(2, layout.gap);
        assertEquals(445, layout.folders);
        assertEquals(445, layout.channels);
        // An odd remainder goes to the channels; nothing goes negative on a tiny window.
        layout = MobileLivePolicy.layout(100, 40, 0, 0, 0, 0, 1f, 0);
        assertEquals(37, layout.folders);
        assertEquals(38, layout.channels);
        assertEquals(24, layout.height);
        assertEquals(0, MobileLivePolicy.layout(10, 10, 0, 0, 0, 0, 1f, 0).folders);
    }

    @Test public void touchLayoutOnlyOnTouchscreensThatAreNoTv() {
        assertTrue(MobileLivePolicy.enabled(true, false, false, false, true));
        assertFalse(MobileLivePolicy.enabled(true, true, false, false, true));
        assertFalse(MobileLivePolicy.enabled(true, false, false, true, true));
        assertFalse(MobileLivePolicy.enabled(false, false, false, false, true));
        assertEquals(96, MobileLivePolicy.rowHeight(120, 2f, 0.9f));
        assertEquals(80, MobileLivePolicy.rowHeight(80, 2f, 1f));
        assertEquals(125, MobileLivePolicy.rowHeight(0, 2f, 2f));
    }
}
