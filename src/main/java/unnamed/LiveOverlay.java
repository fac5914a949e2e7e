/*
 * The live session's overlay on the player, a full-screen frame (root) over the video. At the
 * bottom, the info bar (infoPanel): the channel's logo, "NNN | name" (headerText), the source
 * label (subtitle) and the clock; the player fills it and it hides 4 s later. The menu (panel)
 * holds two lists side by side: the session's folders (folderList, MapEntry key and name) and the
 * channels of the folder shown (list, channelItems), under a search box that filters them through
 * SearchAsync and a TitleSearch of their names. move opens the menu on the playing folder with
 * focus on the folders (false) or on the playing channel (true); hide closes it. A folder row
 * shows that folder's channels: the playing folder's at once, another's from the native catalog
 * (LiveCatalog.channels, through FolderChannels) or else through EvoLiveCollections. A channel row
 * of the playing folder plays that channel; one of another folder picks it ("pick", with that
 * folder as categoryId). While the menu shows, the actions row offers the dub panel. Rows follow
 * rowHeight and textSize and are styled through MobileLiveControls.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetor.fix.live.LiveCatalog;
import com.raldetor.fix.player.LogoLoader;
import com.raldetor.fix.player.SearchAsync;
import com.raldetor.fix.player.SearchTarget;
import com.syrotec.app.Player4KActivity;
import com.veltavia.syrotec.MobileLiveControls;
import com.veltavia.syrotec.OriginalLabels;
import com.veltavia.syrotec.TitleSearch;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LiveOverlay implements SearchTarget {
    /** Tags the info bar's hide posts on handler. */
    public static final Object TOKEN = new Object();

    public final Player4KActivity activity;
    public final List folders;
    public final ItemFormatter formatter;
    public final StateProvider canShow;
    public final ValueProvider playing;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FrameLayout root;
    public final LinearLayout panel;
    public final ListView folderList;
    public final ListView list;
    public final EditText searchBox;
    public final LinearLayout actions;
    public final LinearLayout infoPanel;
    public final TextView headerText;
    public final TextView subtitle;
    public final TextView clock;
    public final ImageView timeLabel;
    public int rowHeight;
    public float textSize;
    /** Rows of the channel list as shown, and the rows of the folder that plays (boundKey). */
    public List channelItems = new ArrayList();
    public List pendingItems = new ArrayList();
    /** The playing folder, the folder whose rows pendingItems holds, and the folder shown. */
    public String keyValue;
    public String boundKey;
    public String currentKey;
    public int currentIndex;
    /** Positions in channelItems of the rows a search left, or null for all of them. */
    private int[] visible;
    private TitleSearch titleSearch;
    private List searched;

    public LiveOverlay(Player4KActivity activity, List folders, String contextKey, ItemFormatter formatter,
                       StateProvider canShow, ValueProvider playing) {
        this.activity = activity;
        this.folders = folders;
        this.formatter = formatter;
        this.canShow = canShow;
        this.playing = playing;
        keyValue = boundKey = currentKey = contextKey;
        rowHeight = activity.dpToPx(44);
        textSize = 16f * activity.getResources().getDisplayMetrics().scaledDensity;
        root = new FrameLayout(activity);

        folderList = list(new Rows(true));
        list = list(new Rows(false));
        searchBox = new EditText(activity);
        searchBox.setSingleLine(true);
        searchBox.setTextColor(0xFFFFFFFF);
        searchBox.setHintTextColor(0xFFB8BDC7);
        searchBox.setBackgroundColor(0xFF232A33);
        searchBox.setHint(OriginalLabels.player("\u0627\u0644\u0642\u0646\u0648\u0627\u062a"));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                SearchAsync.query(LiveOverlay.this, text.toString());
            }
        });
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setBackgroundColor(0xE6101418);
        panel.addView(pane(header(OriginalLabels.player("\u0627\u0644\u0623\u0642\u0633\u0627\u0645")), folderList),
                new LinearLayout.LayoutParams(activity.dpToPx(240), -1));
        View divider = new View(activity);
        divider.setBackgroundColor(0x40FFFFFF);
        panel.addView(divider, new LinearLayout.LayoutParams(activity.dpToPx(1), -1));
        panel.addView(pane(searchBox, list),
                new LinearLayout.LayoutParams(activity.dpToPx(340), -1));
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(-2, -1, Gravity.START));

        actions = new LinearLayout(activity);
        actions.setVisibility(View.GONE);
        actions.addView(activity.createMenuButton(OriginalLabels.player("\u0635\u0648\u062a\u064a\u0627\u062a"), () -> {
            hide();
            activity.showDubPanel();
            return null;
        }));
        root.addView(actions, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));

        timeLabel = new ImageView(activity);
        timeLabel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        headerText = text(20f);
        subtitle = text(14f);
        subtitle.setTextColor(0xFFB8BDC7);
        clock = text(18f);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(headerText);
        texts.addView(subtitle);
        infoPanel = new LinearLayout(activity);
        infoPanel.setOrientation(LinearLayout.HORIZONTAL);
        infoPanel.setGravity(Gravity.CENTER_VERTICAL);
        infoPanel.setBackgroundColor(0xCC000000);
        infoPanel.setPadding(activity.dpToPx(16), activity.dpToPx(10), activity.dpToPx(16), activity.dpToPx(10));
        LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(activity.dpToPx(56), activity.dpToPx(56));
        logo.setMarginEnd(activity.dpToPx(12));
        infoPanel.addView(timeLabel, logo);
        infoPanel.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        infoPanel.addView(clock);
        infoPanel.setVisibility(View.GONE);
        root.addView(infoPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the menu on the playing folder, unless canShow refuses (the dub panel is open), and
     * focuses the folder list (false) or the channel list on the playing channel (true). The
     * info bar stays up while the menu is open.
     */
    public void move(boolean toChannels) {
        if (!canShow.get()) return;
        if (!isShowing()) {
            currentKey = boundKey;
            show(pendingItems);
            handler.removeCallbacksAndMessages(TOKEN);
            panel.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
        }
        ListView target = toChannels ? list : folderList;
        int position = toChannels ? (Integer) playing.get() : folderIndex(currentKey);
        target.requestFocus();
        target.setSelection(Math.max(0, position));
    }

    /** Closes the menu; the info bar hides 4 s later. */
    public void hide() {
        panel.setVisibility(View.GONE);
        actions.setVisibility(View.GONE);
        currentKey = boundKey;
        handler.removeCallbacksAndMessages(TOKEN);
        handler.postAtTime(new TimeoutRunnable(this, 1), TOKEN, SystemClock.uptimeMillis() + 4000L);
    }

    /** Shows the logo at label (a URL) in view, or hides view when there is none. */
    public void showDelay(String label, ImageView view) {
        if (label.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // LogoLoader sets the image only on a view still tagged with its URL.
        view.setTag(label);
        LogoLoader.load(label, view, 0);
    }

    /** Shows rows as the channels of folder key, if the menu still shows that folder. */
    public void showFolder(String key, List rows) {
        if (Intrinsics.areEqual(currentKey, key)) show(rows);
    }

    /** A new channel list starts unfiltered. */
    private void show(List rows) {
        channelItems = rows;
        visible = null;
        searchBox.setText("");
        refresh();
    }

    @Override
    public synchronized int[] kaserFilter(String query) {
        List items = channelItems;
        if (searched != items) {
            String[] titles = new String[items.size()];
            for (int i = 0; i < titles.length; i++) titles[i] = ((ChannelItem) items.get(i)).name;
            titleSearch = new TitleSearch(titles);
            searched = items;
        }
        return titleSearch.filter(query);
    }

    @Override
    public void kaserApply(int[] visible) {
        this.visible = visible;
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void refresh() {
        ((BaseAdapter) folderList.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private int folderIndex(String key) {
        for (int i = 0; i < folders.size(); i++) {
            if (Intrinsics.areEqual(((MapEntry) folders.get(i)).first, key)) return i;
        }
        return 0;
    }

    /**
     * Another folder's list starts empty and fills when its channels arrive. A channel row is
     * counted in channelItems, whatever the search left visible.
     */
    private void click(boolean folderRow, int position) {
        if (folderRow) {
            String key = String.valueOf(((MapEntry) folders.get(position)).first);
            currentKey = key;
            list.requestFocus();
            if (Intrinsics.areEqual(key, boundKey)) {
                show(pendingItems);
                list.setSelection(Math.max(0, (Integer) playing.get()));
            } else {
                show(new ArrayList());
                if (!LiveCatalog.channels(key, new FolderChannels(this, key))) EvoLiveCollections.open(this, key);
            }
            return;
        }
        int index = visible == null ? position : visible[position];
        if (Intrinsics.areEqual(currentKey, boundKey)) {
            hide();
            activity.playChannel(index);
            return;
        }
        activity.categoryId = currentKey;
        activity.finishWithResult(index, "pick");
    }

    private ListView list(Rows rows) {
        ListView view = new ListView(activity);
        view.setItemsCanFocus(false);
        view.setFocusable(true);
        view.setAdapter(rows);
        view.setOnItemClickListener((parent, row, position, id) -> click(rows.folderRows, position));
        return view;
    }

    private TextView header(String title) {
        TextView header = text(16f);
        header.setText(title);
        header.setPadding(activity.dpToPx(12), activity.dpToPx(8), activity.dpToPx(12), activity.dpToPx(8));
        return header;
    }

    /** The first child heads the list: MobileLiveControls makes it at least 48 dp tall. */
    private LinearLayout pane(TextView head, ListView view) {
        LinearLayout pane = new LinearLayout(activity);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.addView(head, new LinearLayout.LayoutParams(-1, -2));
        pane.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
        return pane;
    }

    private TextView text(float sizeSp) {
        TextView view = new TextView(activity);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setSingleLine(true);
        return view;
    }

    /** Rows are [number, icon, title]; the row of the playing folder or channel is marked. */
    private final class Rows extends BaseAdapter {
        final boolean folderRows;

        Rows(boolean folderRows) {
            this.folderRows = folderRows;
        }

        @Override
        public int getCount() {
            return folderRows ? folders.size() : visible == null ? channelItems.size() : visible.length;
        }

        @Override
        public Object getItem(int position) {
            return folderRows ? folders.get(position) : channelItems.get(visible == null ? position : visible[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View reused, ViewGroup parent) {
            LinearLayout row = reused instanceof LinearLayout ? (LinearLayout) reused : row();
            row.setLayoutParams(new AbsListView.LayoutParams(-1, rowHeight));
            TextView number = (TextView) row.getChildAt(0);
            ImageView icon = (ImageView) row.getChildAt(1);
            TextView title = (TextView) row.getChildAt(2);
            number.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            boolean marked;
            if (folderRows) {
                MapEntry folder = (MapEntry) folders.get(position);
                number.setText("");
                title.setText(String.valueOf(folder.second));
                icon.setImageDrawable(null);
                marked = Intrinsics.areEqual(folder.first, keyValue);
            } else {
                int index = visible == null ? position : visible[position];
                ChannelItem item = (ChannelItem) channelItems.get(index);
                number.setText(formatter.format(index));
                title.setText(item.name);
                icon.setTag(item.label);
                if (item.label.isEmpty()) icon.setImageDrawable(null);
                else LogoLoader.load(item.label, icon, 0);
                marked = Intrinsics.areEqual(currentKey, keyValue) && index == (Integer) playing.get();
            }
            row.setBackground(marked ? activity.createBackground(false, true) : null);
            MobileLiveControls.markRow(row, this);
            MobileLiveControls.styleRow(row);
            return row;
        }

        private LinearLayout row() {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dpToPx(8), 0, activity.dpToPx(8), 0);
            TextView number = text(16f);
            number.setTextColor(0xFFB8BDC7);
            row.addView(number, new LinearLayout.LayoutParams(activity.dpToPx(40), -2));
            row.addView(new ImageView(activity), new LinearLayout.LayoutParams(activity.dpToPx(32), activity.dpToPx(32)));
            TextView title = text(16f);
            title.setPadding(activity.dpToPx(8), 0, 0, 0);
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
            return row;
        }
    }
}
