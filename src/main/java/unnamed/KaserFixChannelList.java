/*
 * Replaces the activity's channel picker with one ListView, which it inserts into listPanel
 * directly after the wrapper around listBox and then reuses on later opens through a weak
 * per-activity map. open checks that the needed views and the selection exist, empties listBox,
 * hides dubPanel and the wrapper, shows the list, marks the current channel, centres it and gives
 * the list focus. Rows builds each row from activity.channelNames. Item clicks and row clicks both
 * go through pick. If anything inside open throws, the list is hidden, the wrapper is shown again
 * and open returns false.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.media3.ui.PlayerView;

import com.syrotec.app.Player4KActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import kotlin.jvm.functions.Function0;

public final class KaserFixChannelList {
    private static final String TAG = "KaserChannelList";
    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
    private static final int[] STATE_DEFAULT = new int[0];
    /**
     * Weak keys and weakly held lists let a finished activity and its list be collected; the list
     * holds its activity. Each activity has at most one list, so repeated opens reuse the same
     * view instead of adding another.
     */
    private static final WeakHashMap<Player4KActivity, WeakReference<ListView>> LISTS = new WeakHashMap<Player4KActivity, WeakReference<ListView>>();
    /**
     * Only passed to kaserRow when a row is first built. The real click behaviour is set on every
     * bind in getView, so this handler just returns null.
     */
    private static final Function0 NO_OP = new Function0() {
        @Override
        public Object invoke() { return null; }
    };

    private KaserFixChannelList() {}

    /**
     * Returns true only when the list is showing and focused. False means the caller keeps its own
     * view: either a precondition failed before anything changed, or an exception was thrown and
     * the visibility changes were undone.
     */
    public static boolean open(final Player4KActivity activity) {
        ListView list = null;
        View wrapper = null;
        try {
            LinearLayout dubPanel = activity.dubPanel;
            LinearLayout listBox = activity.listBox;
            LinearLayout listPanel = activity.listPanel;
            PlayerView playerView = activity.playerView;
            ChannelSelection selection = (ChannelSelection) activity.kaserSelection();
            if (dubPanel == null || listBox == null || listPanel == null
                    || playerView == null || selection == null || activity.channelNames == null) {
                return false;
            }
            ViewParent parent = listBox.getParent();
            // The list becomes a sibling of listBox's parent inside listPanel, so that parent must
            // be a direct child of listPanel. Otherwise nothing is changed.
            if (!(parent instanceof View) || ((View) parent).getParent() != listPanel) {
                return false;
            }
            wrapper = (View) parent;

            WeakReference<ListView> kept = LISTS.get(activity);
            list = kept != null ? kept.get() : null;
            boolean added = false;
            // Only the first open for an activity creates the list. The added flag records that
            // the new list still has to be inserted and stored in LISTS.
            if (list == null) {
                list = create(activity);
                added = true;
            }

            dubPanel.setVisibility(View.GONE);
            listBox.removeAllViews();
            if (added) {
                int index = listPanel.indexOfChild(wrapper);
                // Index + 1 puts the list directly after the hidden wrapper. A height of zero with
                // weight 1 lets the weight size it from the space left in listPanel.
                listPanel.addView(list, index + 1,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                LISTS.put(activity, new WeakReference<ListView>(list));
            }

            wrapper.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            Rows rows = (Rows) list.getAdapter();
            int focus = selection.index;
            // Setting current before notifyDataSetChanged makes the visible rows rebind with the
            // new mark, so the current channel's default background changes at once.
            rows.current = focus;
            rows.notifyDataSetChanged();

            playerView.hideController();
            listPanel.setVisibility(View.VISIBLE);

            int count = rows.getCount();
            if (count > 0) {
                // An out-of-range selection, such as -1 or an index left over after the channel
                // list shrank, falls back to row 0.
                int index = focus >= 0 && focus < count ? focus : 0;
                list.setSelection(index);
                // Center the selected row once the list has been measured.
                final ListView target = list;
                final int position = index;
                final int rowHeight = activity.dpToPx(46);
                // Posted so it runs after layout, when getHeight is known. Example: with a height
                // of 600 px and rowHeight of 92 px (46dp at density 2), top = (600 - 92) / 2 =
                // 254. If the list still has no height, or the selection moved before this runs,
                // centring is skipped.
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        int height = target.getHeight();
                        if (height <= 0 || target.getSelectedItemPosition() != position) {
                            return;
                        }
                        int top = Math.max(0, (height - rowHeight) / 2);
                        target.setSelectionFromTop(position, top);
                    }
                });
            }
            list.requestFocus();
            return true;
        } catch (Throwable t) {
            // The catch takes any Throwable, including a failed cast to ChannelSelection or Rows,
            // and undoes only the visibility changes it can see.
            Log.w(TAG, "lazy list unavailable, using original: " + t.getClass().getSimpleName());
            if (list != null) {
                list.setVisibility(View.GONE);
            }
            if (wrapper != null) {
                wrapper.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * Rows draw their own state backgrounds, so the divider and selector are transparent. Rows are
     * not focusable, so focus stays on the ListView and key presses move its selection.
     */
    private static ListView create(final Player4KActivity activity) {
        ListView list = new ListView(activity);
        list.setItemsCanFocus(false);
        list.setFocusable(true);
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(activity.dpToPx(6));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setDrawSelectorOnTop(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(new Rows(activity));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                pick(activity, position);
            }
        });
        return list;
    }

    /**
     * Hides listPanel before calling playChannel with the zero-based row position.
     */
    static void pick(Player4KActivity activity, int index) {
        LinearLayout listPanel = activity.listPanel;
        if (listPanel != null) {
            listPanel.setVisibility(View.GONE);
        }
        activity.playChannel(index);
    }

    /**
     * Reads channelNames from the activity on every call instead of copying it, so getCount
     * follows the activity's current list. current stays -1 until open sets it.
     */
    private static final class Rows extends BaseAdapter {
        final Player4KActivity activity;
        int current = -1;

        Rows(Player4KActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.channelNames == null ? 0 : activity.channelNames.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.channelNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View reused, ViewGroup parent) {
            Button row;
            // Only Button views are reused. Any other view gets a new row from kaserRow, which is
            // made non-focusable so focus stays on the list, and is given a fixed 40dp height.
            if (reused instanceof Button) {
                row = (Button) reused;
            } else {
                row = activity.kaserRow("", false, NO_OP);
                row.setFocusable(false);
                row.setFocusableInTouchMode(false);
                row.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(40)));
            }
            // Numbers are one-based and zero-padded to three digits. For example, position 6 named
            // "News" shows as "007  News".
            row.setText(String.format("%03d  %s", Integer.valueOf(position + 1), (String) activity.channelNames.get(position)));
            // StateListDrawable uses the first state set that matches, so pressed, selected and
            // focused rows share the highlight. The empty STATE_DEFAULT must stay last, and only
            // that fallback shows whether the row is the current channel.
            StateListDrawable background = new StateListDrawable();
            background.addState(STATE_PRESSED, activity.createBackground(true, false));
            background.addState(STATE_SELECTED, activity.createBackground(true, false));
            background.addState(STATE_FOCUSED, activity.createBackground(true, false));
            background.addState(STATE_DEFAULT, activity.createBackground(false, position == current));
            row.setBackground(background);
            // Set again on every bind because a recycled row can now stand for a different
            // position.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pick(activity, position);
                }
            });
            return row;
        }
    }
}
