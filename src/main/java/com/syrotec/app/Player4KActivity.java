/*
 * Runs a fullscreen video player for a list of channels handed over by a pending launch request,
 * and returns a result to the caller when it closes. onCreate calls setupPlayer, which takes the
 * request from PendingRequests, copies the channel and dub lists into fields, builds the ExoPlayer
 * and the whole view tree in code, adds the optional live overlay and starts playback through
 * NativeLiveWindow. After that, key presses, back presses and panel buttons switch channels
 * (KaserFixZap, playChannel), open the channel list or open the dub panel with its delay controls.
 * Every exit goes through finishWithResult, where LiveSession or MobileLiveControlsSwitch can take
 * over. onDestroy cancels all posted work and releases both players.
 */
package com.syrotec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import com.veltavia.syrotec.LiveMenuContinuity;
import com.veltavia.syrotec.MobileLiveControls;
import com.veltavia.syrotec.MobileLiveControlsSwitch;
import com.veltavia.syrotec.NativeLiveWindow;
import com.veltavia.syrotec.OriginalLabels;
import com.raldetor.fix.Tuning;
import com.raldetor.fix.live.LiveSession;
import com.raldetor.fix.player.PlayerFix;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.Call;

import unnamed.KaserFixChannelList;
import unnamed.KaserFixZap;
import unnamed.PlayerStateListener;
import unnamed.ErrorReporter;
import unnamed.PlayerRequest;
import unnamed.AnalyticsTracker;
import unnamed.UptimeClock;
import unnamed.PendingRequests;
import unnamed.ItemFormatter;
import unnamed.ExoSupport;
import unnamed.RegexHolder;
import unnamed.AudioFocusHelper;
import unnamed.Scheduler;
import unnamed.SeekRunnable;
import unnamed.Debouncer;
import unnamed.ItemSelectAction;
import unnamed.TimeoutRunnable;
import unnamed.ActionCallback;
import unnamed.ViewRegistry;
import unnamed.StateProvider;
import unnamed.ValueProvider;
import unnamed.ClickAdapter;
import unnamed.ControllerVisibilityListener;
import unnamed.ChannelItem;
import unnamed.ChannelSelection;
import unnamed.TrackClickListener;
import unnamed.DelayClickListener;
import unnamed.TitleHideRunnable;
import unnamed.LiveOverlay;
import unnamed.LiveState;
import unnamed.MapEntry;
import unnamed.ScheduledAction;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class Player4KActivity
extends Activity {
    /**
     * Token for the posts that hide the title, so updateInfoOverlay can cancel only those before
     * it posts a new one.
     */
    public static final Object titleToken = new Object();
    public static final Object spareTokenA = new Object();
    public static final Object spareTokenB = new Object();
    public String categoryId;
    public LiveOverlay liveOverlay;
    public int pendingCount;
    public LinearLayout dubTabs;
    /**
     * Holds the channel currently playing. Key zapping and finishWithAction read its index, and
     * playChannel moves it and bumps its version.
     */
    public ChannelSelection selection;
    /**
     * True for live sessions. Live sessions use the overlay and the zap controller, and the
     * PlayerView controller is turned off.
     */
    public boolean isLive;
    /**
     * Created on first use by getZapController and turned off in onDestroy. Read it through
     * getZapController, except during teardown.
     */
    public LiveState zapController;
    public boolean suppressZap;
    public ExoPlayer spareExoPlayer;
    public boolean spareFlag;
    public LiveState previousZap;
    /**
     * First set from the "index" intent extra in onCreate, then replaced by the request index. It
     * is the index reported when selection was never created.
     */
    public int currentIndex;
    public long lastTick;
    /**
     * Extractor factory of the main player only. computeTsFlags results are written here before
     * each prepare or seek, so they apply to the next item loaded.
     */
    public DefaultExtractorsFactory extractors;
    public double defaultDelay;
    /**
     * Delay in seconds shown in the dub panel. updateDelayLabel compares it exactly with
     * defaultDelay to decide whether the unsaved hint is shown.
     */
    public double delaySeconds;
    public FrameLayout rootLayout;
    public ExoPlayer player;
    public PlayerView playerView;
    public TextView titleView;
    public LinearLayout topBar;
    public LinearLayout listPanel;
    public LinearLayout listBox;
    public LinearLayout dubPanel;
    public LinearLayout dubList;
    public TextView delayValue;
    /**
     * Set only when startup throws. It goes into the result only when the action is "error".
     */
    public String lastError;
    public int resizeIndex;
    /**
     * Its value is used as an AudioFocusHelper and released in onDestroy, but only when a player
     * was created.
     */
    public final Lazy audioFocus;
    public final Handler mainHandler;
    public ArrayList channels;
    public ArrayList channelNames;
    /**
     * Parallel to channels. playChannel reads it to decide whether a selection closes this screen
     * or plays here.
     */
    public boolean[] channelLocked;
    public ArrayList dubNames;
    public ArrayList dubKeys;
    public ArrayList dubTypes;
    public ArrayList channelLabels;
    /**
     * MapEntry pairs zipped from the request's keys and values. The live overlay uses them as its
     * list of sources.
     */
    public List pairs;
    public String contextKey;
    public String sourceLabel;
    /**
     * PlayerView resize modes: fit, zoom, fill. setupPlayer starts with the first one, mode 0.
     */
    public final int[] resizeModes;
    public String selectedDubTab;
    public List catalog;
    /**
     * Posted 2 s after a live start, and removed with everything else on mainHandler in onDestroy.
     */
    public final ScheduledAction startupRunnable;
    public int selectedDubIndex;
    public final Scheduler scheduler;
    public final ScheduledAction hideTitleRunnable;
    public final Debouncer debouncer;
    /**
     * Channel indices that always get the extra TS flag in computeTsFlags, whatever their name
     * matches.
     */
    public final LinkedHashSet unsupportedSet;
    /**
     * Groups the delayed SeekRunnable posts. Each new start removes the earlier one first, so only
     * the check for the latest channel stays queued.
     */
    public final Object handlerToken;
    /**
     * Its pattern is tested against channel names to choose TS extractor flags.
     */
    public final RegexHolder regexHolder;

    /**
     * Every list and string field starts empty instead of null. The player, the views and
     * selection stay null until setupPlayer builds them.
     */
    public Player4KActivity() {
        audioFocus = LazyKt.lazy(new ActionCallback(this, 8));
        mainHandler = new Handler(Looper.getMainLooper());
        channels = new ArrayList<>();
        channelNames = new ArrayList<>();
        channelLocked = new boolean[0];
        dubNames = new ArrayList<>();
        dubKeys = new ArrayList<>();
        dubTypes = new ArrayList<>();
        channelLabels = new ArrayList<>();
        // pairs and catalog share the empty singleton until setupPlayer replaces both.
        pairs = EmptyList.INSTANCE;
        contextKey = "";
        sourceLabel = "";
        resizeModes = new int[]{0, 4, 3};
        selectedDubTab = "";
        catalog = EmptyList.INSTANCE;
        startupRunnable = new ScheduledAction(this, 1);
        // -1 means no dub row is selected. showDubPanel then falls back to the first tab and the
        // first visible row.
        selectedDubIndex = -1;
        scheduler = new Scheduler(new StateProvider(this, 2), new ActionCallback(this, 10), new ActionCallback(this, 11));
        hideTitleRunnable = new ScheduledAction(this, 0);
        debouncer = new Debouncer();
        unsupportedSet = new LinkedHashSet<>();
        handlerToken = new Object();
        regexHolder = new RegexHolder(0);
    }

    /**
     * Uses selection.index when selection exists. Otherwise it uses currentIndex, for example when
     * setupPlayer returned before creating selection.
     */
    public static void finishWithAction(Player4KActivity activity, String action) {
        ChannelSelection selection = activity.selection;
        activity.finishWithResult(selection != null ? selection.index : activity.currentIndex, action);
    }

    /**
     * Focus takes priority over selected. Focused gets the opaque accent fill plus a 2 dp white
     * stroke. Selected gets the same accent at 0x66 alpha. Anything else gets white at 0x33 alpha.
     * All three use 10 dp corners.
     */
    public final GradientDrawable createBackground(boolean focused, boolean selected) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(this.dpToPx(10));
        gradientDrawable.setColor(focused ? -1767148 : (selected ? 1726286100 : 872415231));
        if (focused) {
            gradientDrawable.setStroke(this.dpToPx(2), Color.WHITE);
        }
        return gradientDrawable;
    }

    /**
     * Buttons get a fixed 42 dp height, and both minimum heights are set to zero so the theme
     * minimum cannot make them taller. Clicks go through ClickAdapter mode 1 to the given handler.
     */
    public final Button createMenuButton(String text, Function0 handler) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The focused state must be added before the empty state set. StateListDrawable uses the
        // first entry that matches, and an empty set matches everything.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, this.createBackground(true, false));
        stateListDrawable.addState(new int[0], this.createBackground(false, false));
        button.setBackground(stateListDrawable);
        button.setPadding(this.dpToPx(16), this.dpToPx(6), this.dpToPx(16), this.dpToPx(6));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setFocusable(true);
        button.setOnClickListener(new ClickAdapter(1, handler));
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.dpToPx(42));
        layoutParams.setMargins(this.dpToPx(5), 0, this.dpToPx(5), 0);
        button.setLayoutParams(layoutParams);
        return button;
    }

    public final void setupPlayer() {
        // Window flags and system UI visibility flags are applied before any view is created.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The intent carries only a key. The request object itself sits in PendingRequests and is
        // accepted only if the key matches.
        String requestKey = this.getIntent().getStringExtra("syrotec.player.request");
        PlayerRequest request;
        // Take the request handed over for this launch, if it is still pending.
        lookup: {
            // The entry is read and cleared under one lock, so a request can be used by only one
            // launch. A second launch with the same key finds null.
            synchronized (PendingRequests.INSTANCE) {
                MapEntry pending = PendingRequests.pending;
                if (pending != null && Intrinsics.areEqual(pending.first, requestKey)) {
                    PendingRequests.pending = null;
                    request = (PlayerRequest) pending.second;
                    break lookup;
                }
            }
            request = null;
        }
        // With no request, the method returns before selection, player or any view exists.
        // finishWithAction and onDestroy have null checks for that case.
        if (request == null) {
            ErrorReporter.report("PLAYER_REQUEST_EXPIRED");
            return;
        }

        this.channels = request.channels;
        this.channelNames = request.channelNames;
        this.channelLocked = request.channelLocked;
        this.dubNames = request.dubNames;
        this.dubKeys = request.dubKeys;
        this.dubTypes = request.dubTypes;
        this.channelLabels = request.channelLabels;
        ArrayList keys = request.keys;
        ArrayList values = request.values;
        Iterator keyIterator = keys.iterator();
        Iterator valueIterator = values.iterator();
        // The zip stops at the shorter list. For example, 3 keys and 2 values give 2 pairs, and
        // the third key is dropped.
        ArrayList zipped = new ArrayList<>(Math.min(CollectionsKt.collectionSizeOrDefault(keys, 10), CollectionsKt.collectionSizeOrDefault(values, 10)));
        while (keyIterator.hasNext() && valueIterator.hasNext()) {
            Object key = keyIterator.next();
            Object value = valueIterator.next();
            zipped.add(new MapEntry(key, value));
        }
        this.pairs = zipped;
        this.contextKey = request.contextKey;
        this.sourceLabel = request.sourceLabel;
        int index = request.index;
        this.currentIndex = index;
        this.isLive = request.isLive;
        this.selection = new ChannelSelection(this.channels.size(), index, this.isLive);
        // Creating the main player also stores extractors. That is why the flags for the start
        // channel can be set on the next line, before prepare.
        this.player = this.createExoPlayer(false);
        this.extractors.setTsExtractorFlags(this.computeTsFlags(this.currentIndex));
        // Live sessions pause at the end of each item instead of moving on to the next channel in
        // the playlist.
        this.player.setPauseAtEndOfMediaItems(this.isLive);

        PlayerView playerView = new PlayerView(this);
        playerView.setPlayer(this.player);
        // The built-in controller is used only when not live. In live mode the overlay takes its
        // place.
        playerView.setUseController(!this.isLive);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setControllerShowTimeoutMs(4000);
        playerView.setControllerAutoShow(false);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(0);
        // Next and previous buttons appear only when there is somewhere else to go, meaning two or
        // more channels.
        playerView.setShowNextButton(this.channels.size() > 1);
        playerView.setShowPreviousButton(this.channels.size() > 1);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setControllerVisibilityListener(new ControllerVisibilityListener(19, this));
        this.playerView = playerView;

        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        titleView.setBackgroundColor(-1442840576);
        titleView.setPadding(this.dpToPx(14), this.dpToPx(7), this.dpToPx(14), this.dpToPx(7));
        // The title stays hidden (GONE) until updateInfoOverlay has a media title to show.
        titleView.setVisibility(View.GONE);
        this.titleView = titleView;

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(this.dpToPx(16), this.dpToPx(10), this.dpToPx(16), this.dpToPx(10));
        topBar.setBackgroundColor(-1728053248);
        // The top bar starts hidden. Each of its five buttons gives ActionCallback this activity
        // and its own code from 0 to 4.
        topBar.setVisibility(View.GONE);
        topBar.addView(this.createMenuButton(OriginalLabels.player("\u0635\u0648\u062a\u064a\u0627\u062a"), new ActionCallback(this, 0)));
        topBar.addView(this.createMenuButton(OriginalLabels.player("\u0627\u0644\u0642\u0646\u0648\u0627\u062a"), new ActionCallback(this, 1)));
        topBar.addView(this.createMenuButton(OriginalLabels.player("\u0627\u0644\u0623\u0642\u0633\u0627\u0645"), new ActionCallback(this, 2)));
        topBar.addView(this.createMenuButton(OriginalLabels.player("\u0627\u0644\u0645\u0634\u063a\u0644"), new ActionCallback(this, 3)));
        topBar.addView(this.createMenuButton(OriginalLabels.player("\u0631\u062c\u0648\u0639"), new ActionCallback(this, 4)));
        this.topBar = topBar;

        // showChannelList fills listBox. The ScrollView around it gets height 0 with weight 1, so
        // it takes whatever height the header leaves.
        LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        this.listBox = listBox;
        LinearLayout listPanel = new LinearLayout(this);
        listPanel.setOrientation(LinearLayout.VERTICAL);
        listPanel.setBackgroundColor(-435154928);
        listPanel.setPadding(this.dpToPx(12), this.dpToPx(12), this.dpToPx(12), this.dpToPx(12));
        TextView listHeader = new TextView(this);
        listHeader.setText(OriginalLabels.player("\u0627\u0644\u0642\u0646\u0648\u0627\u062a"));
        listHeader.setTextColor(Color.WHITE);
        listHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        listHeader.setTypeface(Typeface.DEFAULT_BOLD);
        listHeader.setPadding(this.dpToPx(4), 0, this.dpToPx(4), this.dpToPx(8));
        listPanel.addView(listHeader);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(listBox);
        listPanel.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        listPanel.setVisibility(View.GONE);
        this.listPanel = listPanel;

        LinearLayout dubList = new LinearLayout(this);
        dubList.setOrientation(LinearLayout.VERTICAL);
        this.dubList = dubList;
        TextView delayValue = new TextView(this);
        delayValue.setTextColor(Color.WHITE);
        delayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        delayValue.setTypeface(Typeface.DEFAULT_BOLD);
        delayValue.setGravity(Gravity.CENTER);
        this.delayValue = delayValue;

        LinearLayout delayButtons = new LinearLayout(this);
        delayButtons.setOrientation(LinearLayout.HORIZONTAL);
        delayButtons.setGravity(Gravity.CENTER);
        // Each entry pairs a label with a step in seconds. Steps run from -5 to +5, with ±0.5 as
        // the finest step.
        MapEntry[] steps = new MapEntry[]{
                new MapEntry(OriginalLabels.player("\u22125\u062b"), -5.0),
                new MapEntry(OriginalLabels.player("\u22121\u062b"), -1.0),
                new MapEntry("\u2212", -0.5),
                new MapEntry("+", 0.5),
                new MapEntry(OriginalLabels.player("+1\u062b"), 1.0),
                new MapEntry(OriginalLabels.player("+5\u062b"), 5.0)};
        // Each step becomes a DelayClickListener carrying its amount. Width 0 with weight 1 makes
        // the six buttons share the row equally.
        for (MapEntry step : ArraysKt.asList(steps)) {
            String label = (String) step.first;
            double amount = ((Number) step.second).doubleValue();
            View stepButton = this.createMenuButton(label, new DelayClickListener(this, amount));
            ViewGroup.MarginLayoutParams stepParams = new LinearLayout.LayoutParams(0, this.dpToPx(42), 1.0f);
            stepParams.setMargins(this.dpToPx(2), 0, this.dpToPx(2), 0);
            stepButton.setLayoutParams(stepParams);
            stepButton.setPadding(0, 0, 0, 0);
            delayButtons.addView(stepButton);
        }

        LinearLayout actionButtons = new LinearLayout(this);
        actionButtons.setOrientation(LinearLayout.HORIZONTAL);
        actionButtons.setGravity(Gravity.CENTER);
        // Action codes 5, 6 and 7 continue the numbering used by the top bar buttons.
        actionButtons.addView(this.createMenuButton(OriginalLabels.player("\u062d\u0641\u0638 \u0627\u0644\u062a\u0623\u062e\u064a\u0631"),
                new ActionCallback(this, 5)));
        actionButtons.addView(this.createMenuButton(OriginalLabels.player("\u0627\u0644\u0635\u0648\u062a \u0627\u0644\u0623\u0635\u0644\u064a"),
                new ActionCallback(this, 6)));
        actionButtons.addView(this.createMenuButton(OriginalLabels.player("\u0625\u063a\u0644\u0627\u0642"), new ActionCallback(this, 7)));

        // showDubPanel fills this row with tabs, and only when the dubs cover more than one type.
        LinearLayout dubTabs = new LinearLayout(this);
        dubTabs.setOrientation(LinearLayout.HORIZONTAL);
        dubTabs.setGravity(Gravity.CENTER);
        this.dubTabs = dubTabs;

        LinearLayout dubListHolder = new LinearLayout(this);
        dubListHolder.setOrientation(LinearLayout.VERTICAL);
        dubListHolder.addView(this.dubList);

        LinearLayout dubPanel = new LinearLayout(this);
        dubPanel.setOrientation(LinearLayout.VERTICAL);
        dubPanel.setBackgroundColor(-435154928);
        dubPanel.setPadding(this.dpToPx(12), this.dpToPx(12), this.dpToPx(12), this.dpToPx(12));
        TextView dubHeader = new TextView(this);
        dubHeader.setText(OriginalLabels.player("\u0627\u0644\u0635\u0648\u062a\u064a\u0627\u062a \u2014 + \u062a\u0623\u062e\u064a\u0631 \u0627\u0644\u062a\u0639\u0644\u064a\u0642   \u2212 \u062a\u0623\u062e\u064a\u0631 \u0627\u0644\u0635\u0648\u0631\u0629"));
        dubHeader.setTextColor(Color.WHITE);
        dubHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        dubHeader.setTypeface(Typeface.DEFAULT_BOLD);
        dubHeader.setPadding(this.dpToPx(4), 0, this.dpToPx(4), this.dpToPx(8));
        dubPanel.addView(dubHeader);
        ViewGroup.MarginLayoutParams tabParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.setMargins(0, 0, 0, this.dpToPx(6));
        dubPanel.addView(this.dubTabs, tabParams);
        ScrollView dubScroll = new ScrollView(this);
        dubScroll.addView(dubListHolder);
        // The scroll area takes the spare height, so the delay label, the step row and the action
        // row stay at the bottom of the panel.
        dubPanel.addView(dubScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        dubPanel.addView(this.delayValue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(40)));
        dubPanel.addView(delayButtons);
        ViewGroup.MarginLayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.setMargins(0, this.dpToPx(8), 0, 0);
        dubPanel.addView(actionButtons, actionParams);
        dubPanel.setVisibility(View.GONE);
        this.dubPanel = dubPanel;

        // Children stack in the order added: video, top bar at the top, title at the bottom start,
        // channel list 330 dp wide on the end side, dub panel 360 dp wide on the start side. The
        // live overlay is added last, above all of them.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.addView(this.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(this.topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        ViewGroup.MarginLayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        titleParams.setMargins(this.dpToPx(24), 0, this.dpToPx(24), this.dpToPx(24));
        frameLayout.addView(this.titleView, titleParams);
        frameLayout.addView(this.listPanel, new FrameLayout.LayoutParams(this.dpToPx(330), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        frameLayout.addView(this.dubPanel, new FrameLayout.LayoutParams(this.dpToPx(360), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        if (this.isLive) {
            this.topBar.setVisibility(View.GONE);
            List overlayPairs = this.pairs;
            // If the request had no pairs, the overlay gets a single pair built from contextKey
            // and sourceLabel, so its source list is never empty.
            if (overlayPairs.isEmpty()) {
                overlayPairs = CollectionsKt.listOf(new MapEntry(this.contextKey, this.sourceLabel));
            }
            LiveOverlay overlay = new LiveOverlay(this, overlayPairs, this.contextKey, new ItemFormatter(5),
                    new StateProvider(this, 0), new ValueProvider(this, 0));
            ArrayList names = this.channelNames;
            ArrayList items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(names, 10));
            int size = names.size();
            for (int position = 0; position < size; position++) {
                String name = (String) names.get(position);
                ArrayList labels = this.channelLabels;
                // A missing label becomes "". For example, 5 names with 3 labels give items 4 and
                // 5 an empty label.
                String label = (String) (position >= 0 && position < labels.size() ? labels.get(position) : "");
                items.add(new ChannelItem(name, label));
            }
            // The visible list is refreshed only when the overlay is bound to the current key.
            // pendingItems is always kept, so the list can be used later.
            if (Intrinsics.areEqual(overlay.boundKey, overlay.currentKey)) {
                overlay.channelItems = items;
                ((BaseAdapter) overlay.list.getAdapter()).notifyDataSetChanged();
            }
            overlay.pendingItems = items;
            this.liveOverlay = overlay;
            frameLayout.addView(overlay.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.setContentView(frameLayout);
        this.rootLayout = frameLayout;
        // Runs for every session. For a session that is not live, liveOverlay is still null here.
        MobileLiveControls.attach(this, frameLayout, this.liveOverlay);
        // Only a weak reference is stored, so the registry does not keep this activity's views in
        // memory. onDestroy clears it only if it still points at this frame.
        ViewRegistry.current = new WeakReference<>(frameLayout);
        this.player.addListener(new PlayerStateListener(this));
        this.player.addAnalyticsListener(new AnalyticsTracker(this));
        // The catalog is built once from the URLs and names, and loaded into the player as its
        // playlist.
        this.catalog = NativeLiveWindow.catalog(this.channels, this.channelNames);
        if (this.isLive) {
            // The zap controller is given the URL of the start channel, and the delayed startup
            // action is scheduled.
            this.getZapController().select((String) this.channels.get(index));
            this.mainHandler.postDelayed(this.startupRunnable, 2000L);
        }
        // Starts at item index with the time-unset position, so the player uses the default
        // position of that item.
        NativeLiveWindow.setItems(this.player, this.catalog, index, C.TIME_UNSET);
        this.player.prepare();
        this.player.setPlayWhenReady(true);
        // Same replace-then-post pattern as playChannel: any earlier SeekRunnable is removed, then
        // a new one runs 12 s from now for this index.
        this.mainHandler.removeCallbacksAndMessages(this.handlerToken);
        this.mainHandler.postAtTime(new SeekRunnable(index, 2, this), this.handlerToken, SystemClock.uptimeMillis() + 12000L);
        this.updateInfoOverlay();
        LiveOverlay overlay = this.liveOverlay;
        // If take returns true for this context key, the overlay gets move(false), the same call
        // the confirm keys trigger.
        if (overlay != null && LiveMenuContinuity.take(this.contextKey)) {
            overlay.move(false);
        }
    }

    /**
     * Converts dp to pixels and rounds. At density 2.0, 10 dp becomes 20 px.
     */
    public final int dpToPx(int dp) {
        return MathKt.roundToInt(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics()));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        LiveOverlay overlay = this.liveOverlay;
        // With the live overlay, arrows and channel keys zap or open the overlay menu.
        if (overlay != null && this.dubPanel.getVisibility() != View.VISIBLE) {
            // Only key-down events with the overlay menu closed are handled here. Once the menu is
            // open, the default dispatch gets the keys.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && !overlay.isShowing()) {
                int size = this.channels.size();
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        if (size > 1) {
                            // Up or channel-up moves forward and wraps around. With 5 channels at
                            // index 4, the next index is (4+1)%5 = 0.
                            KaserFixZap.zap(this, (this.selection.index + 1) % size);
                        }
                        // The key is consumed even when there is only one channel and nothing
                        // changes.
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        if (size > 1) {
                            // Adding size keeps the result non-negative. With 5 channels at index
                            // 0, (0-1+5)%5 = 4.
                            KaserFixZap.zap(this, (this.selection.index - 1 + size) % size);
                        }
                        return true;
                    // Left, center, enter and numpad enter call move(false). Right, menu and info
                    // call move(true).
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        overlay.move(false);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_INFO:
                        overlay.move(true);
                        return true;
                    default:
                        return super.dispatchKeyEvent(keyEvent);
                }
            }
            return super.dispatchKeyEvent(keyEvent);
        }
        // Without the overlay, keys are taken only when no side panel is open and the controller
        // is not fully shown. Otherwise the default dispatch handles focus inside those views.
        boolean panelOpen = this.listPanel.getVisibility() == View.VISIBLE || this.dubPanel.getVisibility() == View.VISIBLE;
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && !panelOpen && !this.playerView.isControllerFullyVisible()) {
            int size = this.channels.size();
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    this.playerView.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // This path has no size check. With a single channel it zaps to the same
                    // index.
                    KaserFixZap.zap(this, (this.selection.index + 1) % size);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    KaserFixZap.zap(this, (this.selection.index - 1 + size) % size);
                    return true;
                // Left opens the channel list, which KaserFixChannelList may replace.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    this.showChannelList();
                    return true;
                default:
                    return super.dispatchKeyEvent(keyEvent);
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Returning while already finishing means only one result is ever set, for example when back
     * is followed by onStop.
     */
    public final void finishWithResult(int index, String action) {
        if (this.isFinishing()) {
            return;
        }
        // If LiveSession or MobileLiveControlsSwitch returns true, the method stops here without
        // setting a result or finishing.
        if (LiveSession.result(this, index, action)) {
            return;
        }
        if (MobileLiveControlsSwitch.request(this, index, action)) {
            return;
        }
        MobileLiveControls.prepareLiveClose(this, this.isLive, action);
        LiveOverlay overlay = this.liveOverlay;
        // The menu state is recorded only while the overlay menu is open, so the next screen can
        // reopen it through LiveMenuContinuity.take.
        if (overlay != null && overlay.isShowing()) {
            LiveMenuContinuity.request(this.contextKey, this.categoryId, action);
        }
        // The error text is attached only for the "error" action, and is null otherwise.
        this.setResult(RESULT_OK,
                new Intent().putExtra("index", index).putExtra("action", action)
                .putExtra("error", action.equals("error") ? this.lastError : null)
                .putExtra("catId", this.categoryId));
        this.finish();
        MobileLiveControls.afterLiveClose(this);
    }

    public final void playChannel(int index) {
        // onDirectZap runs first, even when the index turns out to be out of range.
        KaserFixZap.onDirectZap(this);
        if (index < 0 || index >= this.channels.size()) {
            return;
        }
        boolean[] locked = this.channelLocked;
        // A false entry inside the array closes this screen with "play". A true entry, or an index
        // past the array, plays here. For example, with {false, true}, index 0 closes, and indices
        // 1 and 2 play in place.
        if (index >= 0 && index < locked.length ? !locked[index] : false) {
            this.finishWithResult(index, "play");
            return;
        }
        ChannelSelection channelSelection = this.selection;
        // version goes up on every move, including a move to the same index.
        if (index >= 0 && index < channelSelection.size) {
            channelSelection.index = index;
            channelSelection.version += 1L;
        }
        if (this.isLive) {
            // In live mode, suppressZap is cleared and the zap controller is given the new
            // channel's URL before the seek.
            this.suppressZap = false;
            this.getZapController().select((String) this.channels.get(index));
        }
        // Flags are set before the seek, so extractors created for the new item use the flags for
        // that channel.
        this.extractors.setTsExtractorFlags(this.computeTsFlags(index));
        NativeLiveWindow.seek(this.player, index, C.TIME_UNSET);
        PlayerFix.playAfterSeek(this.player);
        // Replaces any pending SeekRunnable with one for the new channel, due in 12 s.
        this.mainHandler.removeCallbacksAndMessages(this.handlerToken);
        this.mainHandler.postAtTime(new SeekRunnable(index, 2, this), this.handlerToken, SystemClock.uptimeMillis() + 12000L);
    }

    /**
     * Builds either the main player or an audio-only player. Both use the shared HTTP client from
     * ExoSupport, with decoder fallback and extension renderers on.
     */
    public final ExoPlayer createExoPlayer(boolean audioOnly) {
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory((Call.Factory) ExoSupport.client.get()).setUserAgent("EvoTV/1.0");
        boolean lowRam = ExoSupport.isLowRam(this);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Bit 1 is always set, and bit 8 is added for audio-only players. Only the main player's
        // factory is stored, so later changes from computeTsFlags affect only the main player.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags((audioOnly ? 8 : 0) | 1);
        if (!audioOnly) {
            this.extractors = extractorsFactory;
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);
        DefaultLoadControl loadControl;
        if (audioOnly) {
            loadControl = new DefaultLoadControl.Builder().build();
        } else {
            // Buffer setup: 8 to 20 s of buffer with a 24 MiB target on low-RAM devices, otherwise
            // 12 to 30 s with 32 MiB. Both need 6 s after a rebuffer. The start threshold comes
            // from Tuning.
            int startBuffer = Tuning.startBuffer(2500);
            loadControl = lowRam
                    ? new DefaultLoadControl.Builder().setBufferDurationsMs(8000, 20000, startBuffer, 6000)
                    .setTargetBufferBytes(25165824).build()
                    : new DefaultLoadControl.Builder().setBufferDurationsMs(12000, 30000, startBuffer, 6000)
                    .setTargetBufferBytes(33554432).build();
        }
        ExoPlayer exoPlayer = builder.setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)).build();
        if (audioOnly) {
            // Audio-only players disable the video track type and skip the main-audio setup.
            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            return exoPlayer;
        }
        PlayerFix.configureMainAudio(exoPlayer);
        exoPlayer.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS);
        return exoPlayer;
    }

    /**
     * The channel list is hidden first, so the two side panels are never shown together.
     */
    public final void showDubPanel() {
        this.listPanel.setVisibility(View.GONE);
        this.dubList.removeAllViews();
        // An empty dub list shows a message, but the method still goes on to build tabs and open
        // the panel.
        if (this.dubNames.isEmpty()) {
            TextView emptyView = new TextView(this);
            emptyView.setText(OriginalLabels.player("\u0644\u0627 \u062a\u0648\u062c\u062f \u0642\u0646\u0648\u0627\u062a \u0635\u0648\u062a\u064a\u0627\u062a"));
            emptyView.setTextColor(Color.LTGRAY);
            this.dubList.addView(emptyView);
        }
        // Tabs always follow this fixed key order, and only types present in dubTypes get a tab,
        // whatever order dubTypes uses.
        Iterable tabKeys = ArraysKt.asList(new String[]{"bein", "alwan", "m3u"});
        ArrayList tabs = new ArrayList<>();
        for (Object tabKey : tabKeys) {
            if (this.dubTypes.contains(tabKey)) {
                tabs.add(tabKey);
            }
        }
        this.dubTabs.removeAllViews();
        if (tabs.size() > 1) {
            // If the remembered tab is not offered, the type of the selected dub is used if it has
            // a tab, otherwise the first tab. For example, with tabs [first, third] and the
            // selected dub's type being the second key, the result is the first key.
            if (!tabs.contains(this.selectedDubTab)) {
                String tab = (String) CollectionsKt.getOrNull(this.dubTypes, this.selectedDubIndex);
                if (tab != null) {
                    if (!tabs.contains(tab)) {
                        tab = null;
                    }
                    if (tab == null) {
                        tab = (String) CollectionsKt.first(tabs);
                    }
                } else {
                    tab = (String) CollectionsKt.first(tabs);
                }
                this.selectedDubTab = tab;
            }
            int size = tabs.size();
            for (int i = 0; i < size; i++) {
                String tab = (String) tabs.get(i);
                String title;
                if (Intrinsics.areEqual(tab, "bein")) {
                    title = "beIN SPORTS";
                } else if (Intrinsics.areEqual(tab, "alwan")) {
                    title = "ALWAN";
                } else {
                    title = OriginalLabels.player("\u0635\u0648\u062a\u064a\u0627\u062a M3U");
                }
                // The selected tab gets a bullet prefix and amber text, so it stands out even
                // without focus.
                if (Intrinsics.areEqual(tab, this.selectedDubTab)) {
                    title = "\u25cf ".concat(title);
                }
                Button button = this.createMenuButton(title, new TrackClickListener(this, tab));
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, this.dpToPx(40), 1.0f);
                params.setMargins(this.dpToPx(2), 0, this.dpToPx(2), 0);
                button.setLayoutParams(params);
                button.setPadding(0, 0, 0, 0);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                if (Intrinsics.areEqual(tab, this.selectedDubTab)) {
                    button.setTextColor(-16121);
                }
                this.dubTabs.addView(button);
            }
        } else {
            // With one tab or none, the tab becomes "", and the row loop below then shows every
            // dub unfiltered.
            this.selectedDubTab = "";
        }
        int count = this.dubNames.size();
        View focusTarget = null;
        for (int position = 0; position < count; position++) {
            // When a tab is chosen, rows whose type differs from it, or who have no type entry at
            // all, are skipped.
            if (this.selectedDubTab.length() <= 0 || Intrinsics.areEqual(CollectionsKt.getOrNull(this.dubTypes, position), this.selectedDubTab)) {
                ArrayList names = this.dubNames;
                View row = this.createListButton((String) (position >= 0 && position < names.size() ? names.get(position) : ""),
                        position == this.selectedDubIndex, new ItemSelectAction(this, position, 1));
                this.dubList.addView(row);
                // Focus goes to the first row shown, unless the selected dub's row is reached
                // later, in which case it takes focus instead.
                if (position == this.selectedDubIndex || focusTarget == null) {
                    focusTarget = row;
                }
            }
        }
        this.updateDelayLabel();
        this.playerView.hideController();
        this.dubPanel.setVisibility(View.VISIBLE);
        if (focusTarget != null) {
            focusTarget.requestFocus();
        }
    }

    public final void showChannelList() {
        // If KaserFixChannelList handles opening, the built-in panel is left untouched.
        if (KaserFixChannelList.open(this)) {
            return;
        }
        this.dubPanel.setVisibility(View.GONE);
        this.listBox.removeAllViews();
        int current = this.selection.index;
        ArrayList names = this.channelNames;
        int size = names.size();
        View focusTarget = null;
        for (int position = 0; position < size; position++) {
            String name = (String) names.get(position);
            // Rows are numbered from 1 with three-digit padding. Position 6 named "X" shows as
            // "007  X".
            View row = this.createListButton(String.format("%03d  %s", position + 1, name), position == current,
                    new ItemSelectAction(this, position, 0));
            this.listBox.addView(row);
            if (position == current) {
                focusTarget = row;
            }
        }
        this.playerView.hideController();
        this.listPanel.setVisibility(View.VISIBLE);
        // If the current channel has no row, focus falls back to the first row. An empty list
        // gives null, and then no focus is requested.
        if (focusTarget == null) {
            focusTarget = this.listBox.getChildAt(0);
        }
        if (focusTarget != null) {
            focusTarget.requestFocus();
        }
    }

    /**
     * Creates the controller on first call and keeps it. onDestroy reads the field directly, so
     * teardown never creates one.
     */
    public final LiveState getZapController() {
        LiveState liveState = this.zapController;
        if (liveState == null) {
            return this.zapController = new LiveState(UptimeClock.INSTANCE, new StateProvider(this, 3),
                    new ValueProvider(this, 2), new ActionCallback(this, 12), true);
        }
        return liveState;
    }

    public final void updateDelayLabel() {
        double delay = this.delaySeconds;
        String amount;
        // Zero gets its own label with no sign.
        if (delay == 0.0) {
            amount = OriginalLabels.player("0 \u062b");
        } else {
            String sign = delay > 0.0 ? "+" : "\u2212";
            // Whole numbers show without decimals. For example, -2.0 gives "−2", while 1.5 gives
            // "+1.5".
            double fraction = Math.abs(delay) % 1.0;
            double abs = Math.abs(delay);
            amount = sign + (fraction == 0.0 ? String.valueOf((int) abs) : String.valueOf(abs)) + OriginalLabels.player(" \u062b");
        }
        // When the delay differs from defaultDelay, a save hint is added and the text turns amber.
        // Both use exact double equality.
        String hint = this.delaySeconds == this.defaultDelay ? "" : OriginalLabels.player("  (\u0627\u0636\u063a\u0637 \u062d\u0641\u0638)");
        this.delayValue.setText(new StringBuilder(OriginalLabels.player("\u0627\u0644\u062a\u0623\u062e\u064a\u0631: ")).append(amount)
                .append(hint).toString());
        this.delayValue.setTextColor(this.delaySeconds == this.defaultDelay ? Color.WHITE : -16121);
    }

    /**
     * Builds a full-width row, 40 dp high, with text aligned to start and vertically centered. The
     * flag selects the translucent accent background for the row that is not focused. Clicks go
     * through ClickAdapter mode 0.
     */
    public final Button createListButton(String text, boolean selected, Function0 handler) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, this.createBackground(true, false));
        stateListDrawable.addState(new int[0], this.createBackground(false, selected));
        button.setBackground(stateListDrawable);
        button.setPadding(this.dpToPx(14), 0, this.dpToPx(14), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(new ClickAdapter(0, handler));
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(40));
        layoutParams.setMargins(0, this.dpToPx(3), 0, this.dpToPx(3));
        button.setLayoutParams(layoutParams);
        return button;
    }

    public final void updateInfoOverlay() {
        LiveOverlay liveOverlay = this.liveOverlay;
        if (liveOverlay != null) {
            // An index out of range gives an empty name and label rather than failing.
            // PlayerFix.nz is then applied to name, label and source.
            int index = this.selection.index;
            ArrayList names = this.channelNames;
            String name = (String) (index >= 0 && index < names.size() ? names.get(index) : "");
            ArrayList labels = this.channelLabels;
            String label = (String) (index >= 0 && index < labels.size() ? labels.get(index) : "");
            String source = this.sourceLabel;
            String safeName = PlayerFix.nz(name);
            String safeLabel = PlayerFix.nz(label);
            String safeSource = PlayerFix.nz(source);
            liveOverlay.currentIndex = index;
            liveOverlay.currentKey = liveOverlay.keyValue;
            // The header uses the 1-based padded index. Index 0 named "X" shows as "001 | X".
            liveOverlay.headerText.setText(String.format("%03d | %s", index + 1, safeName));
            liveOverlay.subtitle.setText(safeSource);
            liveOverlay.clock.setText(PlayerFix.clockText());
            liveOverlay.showDelay(safeLabel, liveOverlay.timeLabel);
            liveOverlay.infoPanel.setVisibility(View.VISIBLE);
            ((BaseAdapter) liveOverlay.list.getAdapter()).notifyDataSetChanged();
            Handler handler = liveOverlay.handler;
            Object token = LiveOverlay.TOKEN;
            // Earlier overlay timeouts are removed. A new 4 s timeout is posted only while the
            // overlay menu is closed.
            handler.removeCallbacksAndMessages(token);
            if (!liveOverlay.isShowing()) {
                handler.postAtTime(new TimeoutRunnable(liveOverlay, 1), token, SystemClock.uptimeMillis() + 4000L);
            }
            return;
        }
        // Without the overlay, the current media item's title is shown for 3.5 s. If the item, its
        // metadata or its title is missing, nothing changes.
        Player exoPlayer = this.player;
        MediaItem currentMediaItem = exoPlayer.getCurrentMediaItem();
        if (currentMediaItem != null) {
            MediaMetadata mediaMetadata = currentMediaItem.mediaMetadata;
            if (mediaMetadata != null) {
                CharSequence title = mediaMetadata.title;
                if (title != null) {
                    String text = title.toString();
                    this.titleView.setText(text);
                    this.titleView.setVisibility(View.VISIBLE);
                    // Removing by titleToken restarts the hide timer on every call, so rapid zaps
                    // keep the title visible.
                    this.mainHandler.removeCallbacksAndMessages(titleToken);
                    this.mainHandler.postAtTime(new TitleHideRunnable(this, 0), titleToken, SystemClock.uptimeMillis() + 3500L);
                }
            }
        }
    }

    /**
     * Always includes bit 1. Bit 8 is added when the index is in unsupportedSet, or when the
     * channel name does not match the pattern. For example, an unlisted index whose name matches
     * gives 1, and any other case gives 9.
     */
    public final int computeTsFlags(int index) {
        int flags;
        if (!this.unsupportedSet.contains(index)) {
            String name = (String) CollectionsKt.getOrNull(this.channelNames, index);
            // A missing name is tested as "", so the pattern decides what a nameless channel gets.
            String text = name == null ? "" : name;
            if (this.regexHolder.pattern.matcher(text).find()) {
                flags = 0;
            } else {
                flags = 8;
            }
        } else {
            flags = 8;
        }
        return flags | 1;
    }

    @Override
    public final void onBackPressed() {
        // With the overlay, back first closes the overlay menu, then the dub panel, and only then
        // closes the screen.
        LiveOverlay overlay = this.liveOverlay;
        if (overlay != null) {
            if (overlay.isShowing()) {
                overlay.hide();
                return;
            }
            if (this.dubPanel.getVisibility() != View.VISIBLE) {
                Player4KActivity.finishWithAction(this, "back");
                return;
            }
        }
        LiveOverlay liveOverlay = this.liveOverlay;
        if (liveOverlay != null && liveOverlay.isShowing()) {
            liveOverlay.hide();
            return;
        }
        // Without the overlay, back closes the channel list, then the dub panel, then the
        // controller, one per press, before it closes the screen.
        if (this.listPanel.getVisibility() == View.VISIBLE) {
            this.listPanel.setVisibility(View.GONE);
            return;
        }
        if (this.dubPanel.getVisibility() == View.VISIBLE) {
            this.dubPanel.setVisibility(View.GONE);
            return;
        }
        if (this.playerView.isControllerFullyVisible()) {
            this.playerView.hideController();
            return;
        }
        Player4KActivity.finishWithAction(this, "back");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileLiveControls.onLiveCreate(this);
        LiveSession.onPlayerCreate(this);
        // The intent index is read before setup, so an error result still carries an index if
        // setupPlayer throws before it reads the request.
        this.currentIndex = this.getIntent().getIntExtra("index", 0);
        try {
            this.setupPlayer();
        }
        catch (Exception exception) {
            this.lastError = "PLAYER_INIT_".concat(exception.getClass().getSimpleName());
            this.finishWithResult(this.currentIndex, "error");
        }
        catch (LinkageError linkageError) {
            this.lastError = "PLAYER_LINKAGE_".concat(linkageError.getClass().getSimpleName());
            this.finishWithResult(this.currentIndex, "error");
        }
    }

    @Override
    public final void onDestroy() {
        MobileLiveControlsSwitch.destroyed(this);
        // The main player is detached from NativeLiveWindow before it is released further down.
        NativeLiveWindow.detach(this.player);
        FrameLayout frameLayout = this.rootLayout;
        if (frameLayout != null) {
            Reference current = ViewRegistry.current;
            // The registry is cleared only if it still holds this frame, so a registration made
            // since by another instance is kept. backup is cleared whenever this frame was built.
            if ((current != null ? current.get() : null) == frameLayout) {
                ViewRegistry.current = null;
            }
            ViewRegistry.backup = null;
        }
        if (this.player != null) {
            ((AudioFocusHelper) this.audioFocus.getValue()).release();
        }
        LiveState previous = this.previousZap;
        if (previous != null) {
            // Both zap states get the same treatment: generation goes up, the callback is dropped,
            // and they are marked inactive.
            previous.generation++;
            previous.callback = null;
            previous.active = false;
        }
        LiveState controller = this.zapController;
        if (controller != null) {
            controller.generation++;
            controller.callback = null;
            controller.active = false;
        }
        this.scheduler.cancel();
        // A null token removes every pending post on the handler, including seek checks, title
        // hides and the startup action. The overlay's own handler is cleared as well.
        this.mainHandler.removeCallbacksAndMessages(null);
        LiveOverlay liveOverlay = this.liveOverlay;
        if (liveOverlay != null) {
            liveOverlay.handler.removeCallbacksAndMessages(null);
        }
        ExoPlayer spare = this.spareExoPlayer;
        if (spare != null) {
            spare.release();
        }
        // The pending request is removed by the same key that setupPlayer used to look it up.
        PendingRequests.INSTANCE.remove(this.getIntent().getStringExtra("syrotec.player.request"));
        ExoPlayer exoPlayer = this.player;
        // The main player is released last, after all posts that could use it have been removed.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen without finishing still ends it with "back", so the player never
        // keeps running in the background.
        if (!this.isFinishing()) {
            Player4KActivity.finishWithAction(this, "back");
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is wrapped before any resources are resolved, so the labels and
        // resources from OriginalLabels apply to every view built here.
        super.attachBaseContext(OriginalLabels.playerContext(context));
    }

    /**
     * Returns the live overlay as an Object. The result is null when the session is not live, or
     * before setup.
     */
    public final Object kaserMenu() {
        return this.liveOverlay;
    }

    public final Button kaserRow(String text, boolean selected, Object handler) {
        // The handler must be a Function0; the cast fails for any other type.
        return this.createListButton(text, selected, (Function0) handler);
    }

    /**
     * Returns the current selection as an Object. It is null if setupPlayer did not get far enough
     * to create it.
     */
    public final Object kaserSelection() {
        return this.selection;
    }
}
