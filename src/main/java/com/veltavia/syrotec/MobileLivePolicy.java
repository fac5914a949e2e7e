/*
 * Decisions for MobileLiveControls, the live menu on touch phones. enabled: only a touchscreen
 * device that is no TV. staticChannelSwitch: a live player closing to switch channel ("play") or
 * folder ("pick") closes without animation. action: a tap shows the menu (1) or hides it (2).
 * rowHeight: rows at most 48 dp (scaled with the font up to 1.3x). layout: the menu panel inside
 * the insets with an 8 dp margin, split into two equal columns and a 1 dp divider.
 */
package com.veltavia.syrotec;

final class MobileLivePolicy {
    private MobileLivePolicy() {}

    static boolean enabled(boolean touchscreen, boolean tvUiMode, boolean featureTelevision,
                           boolean featureLeanback, boolean allowed) {
        return allowed && touchscreen && !tvUiMode && !featureTelevision && !featureLeanback;
    }

    static boolean staticChannelSwitch(boolean live, String action) {
        return live && ("play".equals(action) || "pick".equals(action));
    }

    static int action(int event, boolean menuVisible) {
        if (event != 1) return 0;
        return menuVisible ? 2 : 1;
    }

    static int rowHeight(int current, float density, float fontScale) {
        int compact = Math.round(48f * density * Math.max(1f, Math.min(fontScale, 1.3f)));
        return current > 0 ? Math.min(current, compact) : compact;
    }

    static Layout layout(int width, int height, int left, int top, int right, int bottom,
                         float density, int actionsWidth) {
        int margin = Math.round(8f * density);
        int padding = Math.round(4f * density);
        Layout layout = new Layout();
        layout.left = left + margin;
        layout.top = top + margin;
        layout.width = Math.max(0, width - left - right - 2 * margin);
        layout.height = Math.max(0, height - top - bottom - 2 * margin);
        layout.gap = Math.max(1, Math.round(density));
        int columns = Math.max(0, layout.width - 2 * padding - layout.gap);
        layout.folders = columns / 2;
        layout.channels = columns - layout.folders;
        return layout;
    }

    /** Panel bounds in pixels and the widths of its three columns. */
    static final class Layout {
        int width;
        int height;
        int top;
        int left;
        int folders;
        int gap;
        int channels;
    }
}
