/*
 * The TV settings screen's language action. updated finds Flutter's settings rail in the semantics
 * nodes (the column of rows from Account down, General among them) and lays a native rail over it:
 * a ScrollView under the activity's content view holding one focusable row per Flutter row, with
 * App language inserted after Account, as TvSidebarRemote expects to find it. A row's click clicks
 * its Flutter row through the view's node provider; App language opens the picker, whose choice
 * goes to the locale watcher. key is offered the keys the rail leaves (true consumes): Left or
 * Right from a rail row hands focus to the Flutter view, which then gets the key itself.
 * kaserFixReleaseIfDetached drops the rail once it has stayed out of its window.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldetor.fix.Reflect;
import com.raldetor.fix.activation.SettingsViewRelease;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SettingsLanguageAction {
    private static final String TAG = "KaserSettingsLanguage";
    private static final String LANGUAGE = "App language";
    private static final String LANGUAGE_AR = "\u0644\u063a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642";

    /** The native rail, the Flutter view under it and the Flutter row labels it was built from. */
    private static ScrollView rail;
    private static View flutter;
    private static List<String> labels = new ArrayList<>();
    /** Flutter's node id for each row of the rail; -1 for App language. */
    private static int[] ids = new int[0];

    private SettingsLanguageAction() {}

    static void updated(Object bridge) {
        try {
            View view = (View) Reflect.field(bridge.getClass(), "a").get(bridge);
            Map<?, ?> nodes = (Map<?, ?>) Reflect.field(bridge.getClass(), "g").get(bridge);
            Context context = view == null ? null : view.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (view == null || nodes == null || !view.isAttachedToWindow() || !(context instanceof Activity)) {
                remove();
                return;
            }
            // Rail rows, as TvSidebarRemote reads them: centred below the top 12%, 12% to 44% of
            // the host wide; the column starts at Account and holds every row aligned with it.
            List<Object[]> rows = new ArrayList<>();
            Rect account = null;
            for (Map.Entry<?, ?> entry : nodes.entrySet()) {
                Object node = entry.getValue();
                Object label = Reflect.field(node.getClass(), "p").get(node);
                Rect bounds = (Rect) Reflect.field(node.getClass(), "f0").get(node);
                if (!(label instanceof String) || ((String) label).isEmpty() || bounds == null
                        || bounds.isEmpty() || !(entry.getKey() instanceof Integer)
                        || bounds.centerY() < view.getHeight() * 0.12f
                        || bounds.width() < view.getWidth() * 0.12f
                        || bounds.width() > view.getWidth() * 0.44f) continue;
                rows.add(new Object[] {label, bounds, entry.getKey()});
                if ("Account".equals(label) || "\u0627\u0644\u062d\u0633\u0627\u0628".equals(label)) account = bounds;
            }
            List<Object[]> column = new ArrayList<>();
            boolean general = false;
            for (Object[] row : rows) {
                Rect bounds = (Rect) row[1];
                if (account == null || bounds.top < account.top || Math.abs(bounds.left - account.left) > 8
                        || Math.abs(bounds.width() - account.width()) > 12) continue;
                int at = 0;
                while (at < column.size() && ((Rect) column.get(at)[1]).top < bounds.top) at++;
                column.add(at, row);
                general |= "General".equals(row[0]) || "Settings".equals(row[0])
                        || "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a".equals(row[0]);
            }
            if (!general) {
                remove();
                return;
            }
            List<String> names = new ArrayList<>();
            for (Object[] row : column) names.add((String) row[0]);
            if (rail != null && (flutter != view || !names.equals(labels) || !rail.isAttachedToWindow())) remove();
            if (rail == null) build((Activity) context, view, names);
            ids = new int[names.size() + 1];
            for (int row = 0; row < ids.length; row++) {
                ids[row] = row == 1 ? -1 : (Integer) column.get(row == 0 ? 0 : row - 1)[2];
            }
            place(view, (Rect) column.get(0)[1], ((Rect) column.get(column.size() - 1)[1]).bottom);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "rail " + e.getClass().getSimpleName());
            remove();
        }
    }

    private static void build(Activity activity, View view, List<String> names) {
        boolean ar = KaserLoginLocale.arabic(activity);
        float dp = view.getResources().getDisplayMetrics().density;
        LinearLayout stack = new LinearLayout(activity);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setBackgroundColor(0xFF121114);
        List<String> texts = new ArrayList<>(names);
        texts.add(1, ar ? LANGUAGE_AR : LANGUAGE);
        for (int index = 0; index < texts.size(); index++) {
            TextView row = new TextView(activity);
            row.setId(View.generateViewId());
            row.setText(texts.get(index));
            row.setContentDescription(texts.get(index));
            row.setSingleLine(true);
            row.setGravity(Gravity.CENTER_VERTICAL | (ar ? Gravity.RIGHT : Gravity.LEFT));
            row.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            row.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row.setTextColor(index == 1 ? 0xFFE4BE76 : 0xFFF2EEE9);
            row.setPadding(Math.round(dp * 12f), 0, Math.round(dp * 12f), 0);
            // Focused rows stand out from the others; the remote moves focus between them.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_focused}, shape(0xFF402129, dp));
            states.addState(new int[0], shape(0xFF201D21, dp));
            row.setBackground(states);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            final int at = index;
            row.setOnClickListener(clicked -> click(activity, at));
            stack.addView(row, new LinearLayout.LayoutParams(-1, 1));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scroll.addView(stack, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout root = activity.findViewById(android.R.id.content);
        root.addView(scroll, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        SettingsViewRelease.watch(scroll);
        rail = scroll;
        flutter = view;
        labels = names;
    }

    private static GradientDrawable shape(int color, float dp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp * 8f);
        return shape;
    }

    /** Covers the Flutter rail from the Account row's top to the last row's bottom, rows equal. */
    private static void place(View view, Rect first, int bottom) {
        int[] host = new int[2], root = new int[2];
        View parent = (View) rail.getParent();
        view.getLocationOnScreen(host);
        parent.getLocationOnScreen(root);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rail.getLayoutParams();
        int left = host[0] + first.left - root[0], top = host[1] + first.top - root[1], height = bottom - first.top;
        if (params.leftMargin != left || params.topMargin != top || params.width != first.width() || params.height != height) {
            params.leftMargin = left;
            params.topMargin = top;
            params.width = first.width();
            params.height = height;
            rail.setLayoutParams(params);
            ViewGroup stack = (ViewGroup) rail.getChildAt(0);
            float dp = view.getResources().getDisplayMetrics().density;
            int slot = height / stack.getChildCount(), pad = Math.max(1, Math.round(dp));
            for (int row = 0; row < stack.getChildCount(); row++) {
                TextView text = (TextView) stack.getChildAt(row);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, slot - pad * 2);
                lp.setMargins(0, pad, 0, pad);
                text.setLayoutParams(lp);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(dp * 17f, slot * 0.40f));
            }
        }
    }

    private static void click(Activity activity, int row) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (row == 1) {
            KaserLoginLocale.open(activity, OriginalLocaleRefresh::languageChanged);
            return;
        }
        AccessibilityNodeProvider provider = flutter == null ? null : flutter.getAccessibilityNodeProvider();
        if (provider != null && row < ids.length) provider.performAction(ids[row], AccessibilityNodeInfo.ACTION_CLICK, null);
    }

    private static void remove() {
        if (rail != null && rail.getParent() instanceof ViewGroup) ((ViewGroup) rail.getParent()).removeView(rail);
        rail = null;
        flutter = null;
        labels = new ArrayList<>();
    }

    static boolean key(KeyEvent event) {
        if (event == null || rail == null || flutter == null || event.getAction() != KeyEvent.ACTION_DOWN
                || !rail.hasFocus()) return false;
        // Leaving the rail sideways: Flutter's content column takes focus and the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            flutter.requestFocus();
        }
        return false;
    }

    public static void kaserFixReleaseIfDetached(View view) {
        if (view == rail) {
            rail = null;
            flutter = null;
            labels = new ArrayList<>();
        }
    }
}
