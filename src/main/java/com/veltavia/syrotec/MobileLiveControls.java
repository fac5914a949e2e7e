/*
 * Adapts a player's live channel menu for touch phones and keeps live launches and channel-switch
 * closes free of window animation. The static launch helpers work in pairs around an intent extra:
 * one side marks the intent, and the other reads the mark to zero the transition. attach checks
 * the device through MobileLivePolicy, reads the menu's views by reflection, and mounts one
 * instance tagged on the root. Later layout passes resize the panel and its columns, while the
 * static row hooks find that instance through the content view to restyle list rows. Any failure
 * logs and leaves the original behavior in place, and detaching marks the instance dead.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetor.fix.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/*
 * Owns Evolution's native live menu on touch phones.
 *
 * Keeps the Evolution channel actions hidden, sizes the folder and channel
 * panes from MobileLivePolicy, hides the footer info while the menu is shown,
 * and lets long folder names marquee.
 */
public final class MobileLiveControls
        implements ViewTreeObserver.OnGlobalLayoutListener,
        View.OnAttachStateChangeListener {
    private static final String TAG = "EvoMobileLive";
    /**
     * Key under which the mounted instance is stored on the root view; controlsFor reads it back
     * from the content view's only child.
     */
    private static final int VIEW_TAG = 2114851120;
    /**
     * Row tag holding a Boolean set by markRow, true when the row came from the folder list's
     * adapter.
     */
    private static final int FOLDER_TAG = 2114855216;
    /**
     * Intent extra set by prepareLiveIntent; the launch-side helpers and onLiveCreate check it
     * before dropping animations.
     */
    private static final String LIVE_TRANSITION = "evo.live.static_transition";
    /**
     * Intent extra set on the player's own intent by prepareLiveClose and checked by
     * afterLiveClose.
     */
    private static final String LIVE_CLOSE = "evo.live.static_close";

    private final Activity activity;
    private final FrameLayout root;
    /**
     * Object reached by reflection; it and the views below are read once in the constructor, and
     * the constructor rejects the menu if any of those views is null.
     */
    private final Object menu;
    private final Method show;
    private final Method hide;
    private final FrameLayout touchSurface;
    private final LinearLayout panel;
    private final android.widget.ListView folders;
    private final android.widget.ListView channels;
    private final LinearLayout actions;
    private final LinearLayout info;
    private final View folderPane;
    private final View channelPane;
    private final View divider;
    /**
     * Uptime in milliseconds of the last accepted tap; zero means none yet, so the first tap
     * always passes ready.
     */
    private long lastAction;
    /**
     * True only while this class has hidden the info footer, so syncInfo restores only what it hid
     * itself.
     */
    private boolean infoSuppressed;
    /**
     * Set once by detach; every listener and hook checks it and does nothing afterwards.
     */
    private boolean dead;
    /**
     * Static, so the touch hint toast appears at most once per process, across all players.
     */
    private static boolean touchHintShown;

    /** Marks a live launch from a touch device so it opens without animation. */
    public static void prepareLiveIntent(Intent intent, boolean touch) {
        // Non-touch launches and null intents stay unmarked, so every later helper skips them.
        if (!touch || intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(LIVE_TRANSITION, true);
    }

    /** Suppresses the pending transition after a marked live launch. */
    public static void afterLiveLaunch(Activity source, Intent intent) {
        if (source == null || intent == null
                || !intent.getBooleanExtra(LIVE_TRANSITION, false)) return;
        // Sets zero enter and exit animations; this must run right after the activity is started
        // for the override to apply to that launch.
        source.overridePendingTransition(0, 0);
    }

    /**
     * Lets MobileLiveControlsSwitch take over the launch when it can;
     * otherwise starts the player, without animation for marked launches.
     */
    public static void launchNative(Activity source, Intent intent, int requestCode) {
        // When the switch helper accepts the intent, the launch belongs to it and nothing is
        // started here.
        if (MobileLiveControlsSwitch.accept(source, intent)) return;
        MobileLiveControlsSwitch.bindHost(source, intent);
        if (intent.getBooleanExtra(LIVE_TRANSITION, false)) {
            // Zero-resource custom animation options carry the no-animation request with the start
            // itself, in addition to the intent flag.
            source.startActivityForResult(intent, requestCode,
                    ActivityOptions.makeCustomAnimation(source, 0, 0).toBundle());
            Log.i(TAG, "Live launch: explicit zero-animation ActivityOptions");
        } else {
            source.startActivityForResult(intent, requestCode);
        }
    }

    /** Disables the player's enter animation for marked live launches. */
    public static void onLiveCreate(Activity player) {
        if (player == null || player.getIntent() == null
                || !player.getIntent().getBooleanExtra(LIVE_TRANSITION, false)) return;
        try {
            // Clears the window animation style so the window enters without animation; the SDK 34
            // override below also covers the open transition on newer platforms.
            player.getWindow().setWindowAnimations(0);
            if (Build.VERSION.SDK_INT >= 34) {
                player.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
            }
            Log.i(TAG, "Live player enter: static window transition");
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Original enter transition retained");
        }
    }

    /** Marks the player so a static channel switch closes without animation. */
    public static void prepareLiveClose(
            Activity player, boolean touch, String nextUrl) {
        // Only a switch that MobileLivePolicy counts as static, for this touch flag and next URL,
        // is marked.
        if (player == null || player.getIntent() == null
                || !MobileLivePolicy.staticChannelSwitch(touch, nextUrl)) return;
        // The mark sits on the player's own intent so afterLiveClose can read it once the player
        // finishes.
        player.getIntent().putExtra(LIVE_CLOSE, true);
        try {
            player.getWindow().setWindowAnimations(0);
            if (Build.VERSION.SDK_INT >= 34) {
                player.overrideActivityTransition(
                        Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Original close transition retained");
        }
    }

    /**
     * Meant to run after the player finishes: when prepareLiveClose marked the intent, zeroes the
     * pending close animation; otherwise nothing changes.
     */
    public static void afterLiveClose(Activity player) {
        if (player == null || player.getIntent() == null
                || !player.getIntent().getBooleanExtra(LIVE_CLOSE, false)) return;
        player.overridePendingTransition(0, 0);
        Log.i(TAG, "Folder channel switch: static window transition; original "
                + "result retained");
    }

    public static void attach(Activity activity, FrameLayout root, Object menu) {
        if (activity == null || root == null || menu == null) {
            return;
        }
        // Bind the player before deciding whether the touch controls apply.
        MobileLiveControlsSwitch.bindPlayer(activity, menu);
        try {
            PackageManager pm = activity.getPackageManager();
            UiModeManager ui = (UiModeManager)
                    activity.getSystemService(Activity.UI_MODE_SERVICE);
            // Operator precedence makes this (the manager reports television) OR (the
            // configuration mode type is television); either one counts.
            boolean television = ui != null && ui.getCurrentModeType()
                    == Configuration.UI_MODE_TYPE_TELEVISION
                    || (activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
            // The policy gets touchscreen support, the television flag, the television and
            // leanback features and a constant true; a false result leaves the native menu
            // untouched.
            if (!MobileLivePolicy.enabled(
                    pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
                    television, pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                    true)) {
                return;
            }
            // A root already carrying an instance is not mounted twice.
            if (root.getTag(VIEW_TAG) != null) {
                return;
            }
            new MobileLiveControls(activity, root, menu).mount();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Touch lists unavailable: "
                    + e.getClass().getSimpleName());
        }
    }

    /**
     * Looks up the menu's members by name and checks the view tree shape that the rest of the
     * class casts against; any mismatch throws, and attach then gives up.
     */
    private MobileLiveControls(
            Activity activity, FrameLayout root, Object menu) throws Exception {
        this.activity = activity;
        this.root = root;
        this.menu = menu;
        Class<?> menuClass = menu.getClass();
        // show holds the method named move taking a boolean, and hide holds the method named hide taking
        // no arguments; perform invokes them under these roles.
        show = Reflect.method(menuClass, "move", new Class[]{boolean.class});
        hide = Reflect.method(menuClass, "hide", (Class<?>[]) null);
        touchSurface = (FrameLayout) Reflect.field(menuClass, "root").get(menu);
        panel = (LinearLayout) Reflect.field(menuClass, "panel").get(menu);
        folders = (android.widget.ListView) Reflect.field(menuClass, "folderList").get(menu);
        channels = (android.widget.ListView) Reflect.field(menuClass, "list").get(menu);
        actions = (LinearLayout) Reflect.field(menuClass, "actions").get(menu);
        info = (LinearLayout) Reflect.field(menuClass, "infoPanel").get(menu);
        // Layout param types are checked here because onGlobalLayout casts the panel and actions
        // params to FrameLayout.LayoutParams without checking.
        if (touchSurface == null || panel == null || folders == null
                || channels == null || actions == null || info == null
                || !(panel.getLayoutParams() instanceof FrameLayout.LayoutParams)
                || !(actions.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            throw new IllegalStateException("menu layout");
        }
        folderPane = pane(folders);
        channelPane = pane(channels);
        // The panel must hold exactly folder pane, divider and channel pane in that order, since
        // onGlobalLayout sizes the three by position.
        if (panel.getChildCount() != 3
                || panel.getChildAt(0) != folderPane
                || panel.getChildAt(2) != channelPane) {
            throw new IllegalStateException("columns layout");
        }
        divider = panel.getChildAt(1);
        // column casts these params to LinearLayout.LayoutParams on every layout pass.
        if (!(folderPane.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(channelPane.getLayoutParams()
                instanceof LinearLayout.LayoutParams)) {
            throw new IllegalStateException("columns parameters");
        }
        Reflect.field(menuClass, "rowHeight");
        Reflect.field(menuClass, "textSize");
    }

    /**
     * Climbs from the list through at most four ancestors to the one whose parent is the panel.
     * Example: for a list inside a wrapper inside the panel, the first step moves to the wrapper,
     * and the second returns it. Throws if the panel is not reached or a parent is not a View.
     */
    private View pane(android.widget.ListView list) {
        View view = list;
        for (int i = 0; i < 4; i++) {
            if (view.getParent() == panel) return view;
            if (!(view.getParent() instanceof View)) break;
            view = (View) view.getParent();
        }
        throw new IllegalStateException("list parent");
    }

    private void mount() {
        // The tag is set first so a second attach on this root returns early and the row hooks can
        // find this instance.
        root.setTag(VIEW_TAG, this);
        root.addOnAttachStateChangeListener(this);
        // Every later layout pass comes back through onGlobalLayout to resize the panel.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Tapping the video toggles the channel menu.
        touchSurface.setOnClickListener(view -> {
            // ready debounces taps and rejects them once dead or finishing; the policy maps the
            // tap and the current visibility to an action code for perform.
            if (ready()) perform(MobileLivePolicy.action(1, visible()));
        });
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xcc181510);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xff8f904c);
        panel.setBackground(background);
        panel.setPadding(dp(4), dp(4), dp(4), dp(4));
        panel.setClipToOutline(true);
        divider.setBackgroundColor(0x40896531);
        folders.setBackgroundColor(0x00000000);
        channels.setBackgroundColor(0x00000000);
        folderPane.setBackgroundColor(0x00000000);
        channelPane.setBackgroundColor(0x00000000);
        try {
            Class<?> menuClass = menu.getClass();
            // Row height goes through MobileLivePolicy from its current value, density and font
            // scale; the text size becomes 14 scaled pixels, so scaledDensity 3 gives 42f.
            Field rowHeight = Reflect.field(menuClass, "rowHeight");
            Field rowSize = Reflect.field(menuClass, "textSize");
            rowHeight.setAccessible(true);
            rowSize.setAccessible(true);
            float density =
                    activity.getResources().getDisplayMetrics().density;
            float fontScale =
                    activity.getResources().getConfiguration().fontScale;
            rowHeight.setInt(menu, MobileLivePolicy.rowHeight(
                    rowHeight.getInt(menu), density, fontScale));
            rowSize.setFloat(menu,
                    activity.getResources().getDisplayMetrics().scaledDensity
                            * 14f);
            enlargeSearch(folders);
            enlargeSearch(channels);
            folders.setVerticalScrollBarEnabled(true);
            channels.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
            Log.w(TAG, "Original row style retained");
        }
        configureVideoDisplay();
        // Applies the footer rules at once, before the first layout pass.
        syncInfo();
        // Posted so the hint runs after the current message; it re-checks state because the player
        // may have finished or the controls detached meanwhile.
        root.post(() -> {
            if (dead || activity.isFinishing() || activity.isDestroyed()
                    || touchHintShown) return;
            touchHintShown = true;
            Toast.makeText(activity,
                    arabic() ? "المس الفيديو لعرض القنوات أو إخفائها"
                            : "Tap the video to show or hide channels",
                    Toast.LENGTH_SHORT).show();
        });
        Log.i(TAG, "Attached: compact menu; 50/50 columns; long folder names "
                + "marquee; right tools hidden");
    }

    /**
     * Switches the player to fill mode (resize mode 3) and records its index
     * in the activity's list of display modes.
     */
    private void configureVideoDisplay() {
        try {
            Class<?> activityClass = activity.getClass();
            Object videoView = Reflect.field(activityClass, "playerView").get(activity);
            int[] modes = (int[]) Reflect.field(activityClass, "resizeModes").get(activity);
            // Takes the last index holding 3: for modes {0, 3, 4} fill is 1, and with no 3 nothing
            // changes.
            int fill = -1;
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == 3) fill = i;
            }
            if (videoView == null || fill < 0) return;
            Reflect.method(videoView.getClass(), "setResizeMode",
                    new Class[]{int.class}).invoke(videoView, 3);
            // Field resizeIndex receives the index, so the recorded mode matches the resize mode just
            // applied.
            Reflect.field(activityClass, "resizeIndex").setInt(activity, fill);
            Log.i(TAG, "Live phone default: owner-selected FILL; applied once");
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Original video display retained");
        }
    }

    /**
     * Finds the mounted instance for a row's activity through the content view, which must have
     * exactly one child carrying VIEW_TAG. Returns null when there is none or it is dead, so rows
     * in other activities are left alone.
     */
    private static MobileLiveControls controlsFor(LinearLayout row) {
        if (row == null || !(row.getContext() instanceof Activity)) {
            return null;
        }
        View content = ((Activity) row.getContext())
                .findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)
                || ((ViewGroup) content).getChildCount() != 1) {
            return null;
        }
        Object controls = ((ViewGroup) content).getChildAt(0).getTag(VIEW_TAG);
        return controls instanceof MobileLiveControls
                && !((MobileLiveControls) controls).dead
                ? (MobileLiveControls) controls : null;
    }

    /**
     * Rows whose adapter is the folder list's get true and others get false, so a reused row is
     * re-marked each time. This must run before styleRow for a folder row to marquee.
     */
    public static void markRow(LinearLayout row, Object adapter) {
        try {
            MobileLiveControls controls = controlsFor(row);
            if (controls != null) {
                row.setTag(FOLDER_TAG,
                        controls.folders.getAdapter() == adapter);
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Original row label retained");
        }
    }

    /**
     * Only rows with three children, the first and last being TextViews, are restyled; others are
     * skipped.
     */
    public static void styleRow(LinearLayout row) {
        if (row == null || !(row.getContext() instanceof Activity)) {
            return;
        }
        try {
            MobileLiveControls controls = controlsFor(row);
            if (controls == null || row.getChildCount() != 3
                    || !(row.getChildAt(0) instanceof TextView)
                    || !(row.getChildAt(2) instanceof TextView)) {
                return;
            }
            controls.compactRow(row);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Original channel row retained");
        }
    }

    /**
     * Layout params are written only when a value differs, because setLayoutParams requests a new
     * layout and styleRow may run again for the same row.
     */
    private void compactRow(LinearLayout row) {
        row.setPadding(dp(6), 0, dp(6), 0);
        View number = row.getChildAt(0);
        View icon = row.getChildAt(1);
        ViewGroup.LayoutParams numberParams = number.getLayoutParams();
        if (numberParams.width != dp(26)) {
            numberParams.width = dp(26);
            number.setLayoutParams(numberParams);
        }
        ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
        if (iconParams.width != dp(24) || iconParams.height != dp(24)) {
            iconParams.width = dp(24);
            iconParams.height = dp(24);
            icon.setLayoutParams(iconParams);
        }
        icon.setPadding(dp(2), dp(2), dp(2), dp(2));
        TextView title = (TextView) row.getChildAt(2);
        title.setPadding(dp(6), 0, 0, 0);
        // Channel titles end-ellipsize; rows marked as folders marquee instead.
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Rows never marked read null here and are treated as channels.
        boolean folder = Boolean.TRUE.equals(row.getTag(FOLDER_TAG));
        title.setSingleLine(true);
        title.setEllipsize(folder ? TextUtils.TruncateAt.MARQUEE
                : TextUtils.TruncateAt.END);
        // A marquee scrolls only while the view is selected; -1 repeats it without end.
        title.setMarqueeRepeatLimit(folder ? -1 : 0);
        title.setSelected(folder);
    }

    /**
     * Raises the TextView that is the first child of the list's parent to at least 48dp tall. A
     * taller one is left unchanged, and without such a child nothing happens.
     */
    private void enlargeSearch(android.widget.ListView list) {
        if (!(list.getParent() instanceof ViewGroup)) return;
        ViewGroup pane = (ViewGroup) list.getParent();
        if (pane.getChildCount() == 0
                || !(pane.getChildAt(0) instanceof TextView)) return;
        View search = pane.getChildAt(0);
        ViewGroup.LayoutParams params = search.getLayoutParams();
        if (params.height < dp(48)) {
            params.height = dp(48);
            search.setLayoutParams(params);
        }
    }

    private boolean ready() {
        if (dead || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Applies a 250 ms debounce: after a tap at 1000, one at 1200 is dropped without moving
        // lastAction, and one at 1260 passes.
        if (lastAction != 0 && now - lastAction < 250) return false;
        lastAction = now;
        return true;
    }

    private boolean visible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the first configured locale decides the hint language.
     */
    private boolean arabic() {
        return "ar".equals(activity.getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
    }

    /**
     * Rounds to the nearest pixel: with density 2.75, dp(12) is 33 and dp(1) is 3.
     */
    private int dp(int value) {
        return Math.round(value
                * activity.getResources().getDisplayMetrics().density);
    }

    private void failed(Throwable error) {
        Log.w(TAG, "Touch action failed: " + error.getClass().getSimpleName());
    }

    /**
     * Action 1 invokes show with false and action 2 invokes hide; any other code changes nothing
     * but still resyncs the footer.
     */
    private void perform(int action) {
        try {
            if (action == 1) show.invoke(menu, false);
            else if (action == 2) hide.invoke(menu);
            syncInfo();
        } catch (Exception | LinkageError e) {
            failed(e);
        }
    }

    /**
     * Runs after every action and on every layout pass. The actions row is forced gone each time
     * so it stays hidden whatever the menu does. The info footer is hidden while the panel is
     * visible and brought back only if this method hid it.
     */
    private void syncInfo() {
        if (actions.getVisibility() != View.GONE) {
            actions.setVisibility(View.GONE);
        }
        if (visible()) {
            infoSuppressed = true;
            if (info.getVisibility() != View.GONE) {
                info.setVisibility(View.GONE);
            }
        } else if (infoSuppressed) {
            infoSuppressed = false;
            info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a fixed size with zero weight so the widths from MobileLivePolicy are not redistributed
     * by weights. Unchanged params are not written, which avoids another layout pass.
     */
    private void column(View view, int width, int height) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params.width == width && params.height == height
                && params.weight == 0) return;
        params.width = width;
        params.height = height;
        params.weight = 0;
        view.setLayoutParams(params);
    }

    /**
     * Fires on every layout pass, so each write below is skipped when nothing changed; otherwise
     * setLayoutParams would request a layout that fires this listener again.
     */
    @Override public void onGlobalLayout() {
        if (dead) return;
        try {
            syncInfo();
            int screenWidth = root.getWidth();
            int screenHeight = root.getHeight();
            // Before the first measure the root has no size, and the pass is skipped.
            if (screenWidth <= 0 || screenHeight <= 0) return;
            WindowInsets insets = root.getRootWindowInsets();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            if (insets != null) {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                // On SDK 28 and up, each side takes the larger of the system window inset and the
                // cutout's safe inset.
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                    right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                    top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                    bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
                }
            }
            // MobileLivePolicy turns the root size, insets, density and actions width into the
            // panel bounds and the folder, divider and channel widths.
            MobileLivePolicy.Layout geometry =
                    MobileLivePolicy.layout(screenWidth, screenHeight,
                            left, top, right, bottom,
                            activity.getResources().getDisplayMetrics().density,
                            actions.getMeasuredWidth());
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) panel.getLayoutParams();
            if (params.width != geometry.width
                    || params.height != geometry.height
                    || params.topMargin != geometry.top
                    || params.leftMargin != geometry.left) {
                params.width = geometry.width;
                params.height = geometry.height;
                params.topMargin = geometry.top;
                params.leftMargin = geometry.left;
                // Gravity is reset together with the margins so the margins count from the top
                // left corner.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                panel.setLayoutParams(params);
            }
            column(folderPane, geometry.folders, LinearLayout.LayoutParams.MATCH_PARENT);
            column(divider, geometry.gap, LinearLayout.LayoutParams.MATCH_PARENT);
            column(channelPane, geometry.channels, LinearLayout.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams actionParams =
                    (FrameLayout.LayoutParams) actions.getLayoutParams();
            // Keeps the actions row 8dp inside the right inset.
            if (actionParams.rightMargin != right + dp(8)) {
                actionParams.rightMargin = right + dp(8);
                actions.setLayoutParams(actionParams);
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure during layout detaches, so the error is not repeated on every later pass.
            failed(e);
            detach();
        }
    }

    @Override public void onViewAttachedToWindow(View view) { }

    @Override public void onViewDetachedFromWindow(View view) { detach(); }

    /**
     * Idempotent through dead. The observer is checked first because removing a listener from an
     * observer that is no longer alive throws. Clearing the tag lets attach mount again on this
     * root and makes controlsFor return null.
     */
    private void detach() {
        if (dead) return;
        dead = true;
        ViewTreeObserver observer = root.getViewTreeObserver();
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
        root.removeOnAttachStateChangeListener(this);
        root.setTag(VIEW_TAG, null);
    }
}
