/*
 * Mirrors the settings drawer of the main activity with three native rows laid over the host view,
 * placed from bounds read by reflection out of the node map passed to updated. Each call to
 * updated finds the Account, General/Settings and Player labels and needs a header label near the
 * top to recognise the settings page. It then creates the single overlay for the current activity
 * and view, and calls place to size, clip and style it. Taps on the first and third rows are
 * replayed as synthetic down/up events at stored target centres, and vertical drags are forwarded
 * to the host view. The middle row opens the language picker. Any reflection or runtime failure
 * removes the overlay.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

/**Native overlay over the phone settings drawer: Account, App language and
General rows. Account and General taps are replayed on the Flutter view at the
positions reflected from its semantics nodes; App language opens the picker.*/
public final class PhoneLanguageRow implements View.OnClickListener, View.OnTouchListener, Runnable {
  /**
   * The one live overlay; it is cleared when the page, view or activity changes or when reading
   * the nodes fails.
   */
  private static PhoneLanguageRow instance;
  private final Activity activity;
  private final View flutter;
  private final FrameLayout root;
  private final FrameLayout clip;
  private final LinearLayout stack;
  private final TextView[] rows = new TextView[3];
  /**
   * Indexed 0 for Account, 1 for App language and 2 for General; index 1 never gets a target,
   * because a click there opens the picker instead.
   */
  private final Rect[] targets = new Rect[3];
  /**
   * Top clamp in host-view coordinates, -1 until first known, then kept across updates so that
   * frames without an overlay node still clip at the same line.
   */
  private int topLimit = -1;
  /**
   * True between an accepted down and its up or cancel; while it is true, hide leaves the overlay
   * visible so a gesture in progress is not cut off.
   */
  private boolean tracking;
  private boolean dragging;
  private float startX, startY;
  private long startTime;
  private final boolean ar;
  private final float dp;
  /**
   * Looked up once from the first element and node classes, then reused for every later call.
   */
  private static Field host, nodes, label, bounds;
  private PhoneLanguageRow(Activity a, View v, FrameLayout r) {
    activity = a; flutter = v; root = r; ar = KaserLoginLocale.arabic(a);
    dp = v.getResources().getDisplayMetrics().density;
    clip = new FrameLayout(a);
    clip.setClipChildren(true); clip.setClipToPadding(true);
    // Keep the overlay out of the accessibility tree.
    clip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    stack = new LinearLayout(a); stack.setOrientation(LinearLayout.VERTICAL);
    stack.setBackgroundColor(0xFF121114);
    // Height 1 and invisible until place sets real sizes; -1 is MATCH_PARENT.
    clip.addView(stack, new FrameLayout.LayoutParams(-1, 1, Gravity.TOP|Gravity.LEFT));
    root.addView(clip, new FrameLayout.LayoutParams(1, 1, Gravity.TOP|Gravity.LEFT));
    clip.setVisibility(View.INVISIBLE);
    // Labels are chosen once, from the locale read at construction.
    String[] t = ar ? new String[]{"\u0627\u0644\u062d\u0633\u0627\u0628",
        "\u0644\u063a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642", "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a"}
        : new String[]{"Account", "App language", "General"};
    for (int i = 0; i < 3; i++) {
      rows[i] = new TextView(a); rows[i].setText(t[i]); rows[i].setSingleLine(true);
      // The tag carries the row index that onClick reads back.
      rows[i].setTag(i); rows[i].setGravity(Gravity.CENTER_VERTICAL | (ar ? Gravity.RIGHT : Gravity.LEFT));
      rows[i].setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
      rows[i].setTextDirection(ar ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
      rows[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD); rows[i].setTextColor(0xFFF2EEE9);
      rows[i].setFocusable(true); rows[i].setOnClickListener(this); rows[i].setOnTouchListener(this);
      stack.addView(rows[i], new LinearLayout.LayoutParams(-1, 1));
    }
  }
  private static void clear() {
    PhoneLanguageRow r = instance; instance = null;
    // Detaches the overlay only if it still sits in the root it was added to.
    if (r != null && r.clip.getParent() == r.root) r.root.removeView(r.clip);
  }
  private void hide() { if (!tracking) clip.setVisibility(View.INVISIBLE); }
  /**
   * Bounds are in host-view coordinates, and account may be null; in that case one row height is
   * taken from General itself.
   */
  private void place(Rect account, Rect general, Rect player, int active, Rect overlay) {
    Rect group = account != null ? account : general;
    if (group == null || general == null) {
      hide();
      return;
    }
    // Example: account top 400 and general top 520 give rowHeight 120, so the visible band starts
    // at 400; with general bottom 620, the band is 220 tall.
    int rowHeight = account != null ? general.top - account.top
        : general.height();
    // Rejects layouts where rows are under 30 px apart, or where the two rows differ by more than
    // 12 px in width or by more than 8 px in left edge, because such rows do not form one column.
    if (rowHeight < 30 || Math.abs(group.width() - general.width()) > 12
        || Math.abs(group.left - general.left) > 8) {
      hide();
      return;
    }
    int visibleTop = general.top - rowHeight;
    // A Player row below General cuts the band short if it starts before General ends.
    int visibleBottom = player != null && player.top > general.top
        ? Math.min(player.top, general.bottom) : general.bottom;
    int visibleHeight = visibleBottom - visibleTop;
    int[] fl = new int[2]; int[] rl = new int[2];
    flutter.getLocationOnScreen(fl); root.getLocationOnScreen(rl);
    // Clip the overlay to the drawer column so it never covers content above it.
    if (overlay != null) topLimit = overlay.top;
    else if (topLimit < 0 && account != null) topLimit = Math.max(0, visibleTop);
    // Example: an overlay top of 350 and a visibleTop of 400 give top 400; if the drawer scrolls
    // so visibleTop becomes 300, top stays 350 and the stack is shifted up 50 px inside the clip.
    int top = Math.max(Math.max(0, topLimit), visibleTop);
    int bottom = Math.min(visibleBottom, overlay != null ? overlay.bottom : flutter.getHeight());
    // Nothing is shown when the band lies fully outside the clamp or is under 3 px tall.
    if (bottom <= top || visibleHeight < 3) {
      hide();
      return;
    }
    targets[0] = account == null ? null : new Rect(account);
    // targets[1] is never set, because App language does not replay a tap.
    targets[2] = new Rect(general);
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) clip.getLayoutParams();
    // Converts host-view coordinates to root coordinates through both views' screen positions.
    int x = fl[0] + group.left - rl[0];
    int y = fl[1] + top - rl[1];
    // Layout is requested only when a value changed, so repeated updates with the same bounds
    // cause no layout pass.
    if (p.width != group.width() || p.height != bottom - top
        || p.leftMargin != x || p.topMargin != y) {
      p.width = group.width(); p.height = bottom - top;
      p.leftMargin = x; p.topMargin = y;
      clip.setLayoutParams(p);
    }
    FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) stack.getLayoutParams();
    if (sp.height != visibleHeight || sp.topMargin != visibleTop - top) {
      sp.height = visibleHeight; sp.topMargin = visibleTop - top;
      stack.setLayoutParams(sp);
    }
    int pad = Math.max(1, Math.round(dp));
    // Three equal slots, with the last row taking the remainder; visibleHeight 220 gives rows of
    // 73, 73 and 74.
    int slot = visibleHeight / 3;
    // Row styling is rebuilt only when slot, width, highlighted row or height change; the hash is
    // kept in the stack's tag for comparison.
    int signature = Objects.hash(slot, group.width(), active, visibleHeight);
    if (!Integer.valueOf(signature).equals(stack.getTag())) {
      stack.setTag(signature);
      int hPadding = Math.round(dp * 9f);
      // The icon is at most half a slot and at most 22 dp.
      int iconSize = Math.min(slot / 2, Math.round(dp * 22f));
      for (int i = 0; i < 3; i++) {
        TextView row = rows[i];
        int natural = i == 2 ? visibleHeight - slot * 2 : slot;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, natural - pad * 2);
        lp.setMargins(0, pad, 0, pad);
        row.setLayoutParams(lp); row.setPadding(hPadding, 0, hPadding, 0);
        // Text is 17 dp but capped at 40% of a slot, so 60 px slots give 24 px text.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            Math.min(dp * 17f, slot * 0.40f));
        row.setCompoundDrawablePadding(Math.round(dp * 9f));
        // mutate gives each row its own drawable state, so tinting does not alter other users of
        // the same resource.
        Drawable drawable = activity.getDrawable(new int[]{
            android.R.drawable.ic_menu_myplaces,
            android.R.drawable.ic_menu_sort_alphabetically,
            android.R.drawable.ic_menu_preferences}[i]).mutate();
        drawable.setTint(i == 1 ? 0xFFE4BE76 : 0xFFDBD5D2);
        drawable.setBounds(0, 0, iconSize, iconSize);
        row.setCompoundDrawablesRelative(drawable, null, null, null);
        GradientDrawable r = new GradientDrawable();
        // active is the row whose detail page label was seen, 0 or 2; -1 highlights none.
        r.setColor(i == active ? 0xFF402129 : 0xFF201D21);
        r.setCornerRadius(dp * 8f); row.setBackground(r);
      }
    }
    clip.setVisibility(View.VISIBLE);
  }
  public void onClick(View v) {
    // The index set with setTag in the constructor.
    int i = (Integer) v.getTag();
    if (i == 1) {
      // Only open the language picker on a live activity.
      if (!activity.isFinishing() && !activity.isDestroyed()) {
        KaserLoginLocale.open(activity, this);
      }
      return;
    }
    Rect target = targets[i]; if (target == null) return;
    int[] fl = new int[2]; flutter.getLocationOnScreen(fl);
    long now = SystemClock.uptimeMillis();
    float x = fl[0] + target.exactCenterX();
    // Aims at the centre of the part of the row below topLimit, so a row clipped at the top is hit
    // where it is visible; a target of 300..420 with topLimit 350 gives 385.
    float y = fl[1] + (Math.max(target.top, topLimit)
        + (target.bottom - Math.max(target.top, topLimit)) / 2f); startTime = now;
    // A down and an up one millisecond apart, sharing startTime as down time, form a tap for the
    // host view.
    forward(MotionEvent.ACTION_DOWN, x, y, now);
    forward(MotionEvent.ACTION_UP, x, y, now + 1);
  }
  /**
   * Passed to the picker as its callback, and forwards to the locale watcher's scheduler.
   */
  public void run() { OriginalLocaleRefresh.languageChanged(); }
  private void forward(int action, float rawX, float rawY, long when) {
    int[] location = new int[2]; flutter.getLocationOnScreen(location);
    // Coordinates are rebased from the screen to the host view, and startTime keeps all events in
    // one gesture.
    MotionEvent e = MotionEvent.obtain(startTime, when, action,
        rawX - location[0], rawY - location[1], 0);
    e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    // The event is recycled even if dispatch throws.
    try { flutter.dispatchTouchEvent(e); } finally { e.recycle(); }
  }
  public boolean onTouch(View v, MotionEvent e) {
    int action = e.getActionMasked();
    float rawX = e.getRawX(), rawY = e.getRawY();
    if (action == MotionEvent.ACTION_DOWN) {
      tracking = true; dragging = false; startX = rawX; startY = rawY;
      // Consumes the down so that later events of the gesture reach this listener; nothing is
      // forwarded yet.
      startTime = e.getDownTime(); return true;
    }
    if (!tracking) return false;
    // Only vertical movement beyond touch slop turns a touch into a drag; the held-back down is
    // replayed first, at its original point and time, so the host sees a whole gesture.
    if (action == MotionEvent.ACTION_MOVE && !dragging
        && Math.abs(rawY - startY) > ViewConfiguration.get(activity).getScaledTouchSlop()) {
      dragging = true; forward(MotionEvent.ACTION_DOWN, startX, startY, startTime);
    }
    // Once dragging starts, every event, including the final up or cancel, is forwarded.
    if (dragging) forward(action, rawX, rawY, e.getEventTime());
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      boolean shouldClick = action == MotionEvent.ACTION_UP && !dragging;
      tracking = false; dragging = false;
      // Drags were forwarded to Flutter; only a plain tap becomes a click.
      if (shouldClick) v.performClick();
    }
    return true;
  }
  public static void updated(Object flutterElement) {
    if (flutterElement == null) return;
    try {
      // Both field lookups are cached from the first element's class.
      if (host == null) {
        host = com.raldetor.fix.Reflect.field(
            flutterElement.getClass(), "a");
        nodes = com.raldetor.fix.Reflect.field(
            flutterElement.getClass(), "g");
      }
      View flutter = (View) host.get(flutterElement);
      if (flutter == null || !flutter.isAttachedToWindow()) return;
      // In television UI mode, or with the leanback feature, handling passes to TvSidebarRemote
      // and no overlay is built.
      if ((flutter.getResources().getConfiguration().uiMode
          & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
          || flutter.getContext().getPackageManager()
              .hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
        TvSidebarRemote.updated(flutterElement);
        return;
      }
      Context c = flutter.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
      if (!(c instanceof Activity)
          || !c.getClass().getName().equals(
              "com.syrotec.app.MainActivity")) return;
      Object map = nodes.get(flutterElement);
      // With no node map there is no page to mirror, so the overlay is removed.
      if (map == null) { clear(); return; }
      Rect account = null, general = null, player = null, overlay = null; int active = -1;
      boolean settings = false;
      for (Object node : ((Map<?, ?>) map).values()) {
        if (label == null) {
          label = com.raldetor.fix.Reflect.field(
              node.getClass(), "p");
          bounds = com.raldetor.fix.Reflect.field(
              node.getClass(), "f0");
        }
        Object o = label.get(node);
        // active records which detail page is shown, taken from the listed page labels.
        if ("Account information".equals(o)
            || "\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062d\u0633\u0627\u0628".equals(o)) active = 0;
        if ("General settings".equals(o)
            || "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0639\u0627\u0645\u0629".equals(o)) active = 2;
        // Matching is on exact label text; any other node is skipped before its bounds are read.
        boolean isA = "Account".equals(o) || "\u0627\u0644\u062d\u0633\u0627\u0628".equals(o);
        boolean isG = "General".equals(o) || "Settings".equals(o)
            || "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a".equals(o);
        boolean isP = "Player".equals(o) || "\u0627\u0644\u0645\u0634\u063a\u0651\u0644".equals(o)
            || "\u0627\u0644\u0645\u0634\u063a\u0644".equals(o);
        if (!isA && !isG && !isP) continue;
        Rect r = (Rect) bounds.get(node);
        if (r == null || r.isEmpty()) continue;
        // A General/Settings label near the top marks the settings page header.
        if (isG && r.centerY() < flutter.getHeight() * 0.12f) { settings = true; continue; }
        // Rows must be 12% to 44% of the host width, which drops full-width labels; on a 1000 px
        // view, widths from 120 to 440 pass.
        if (r.width() < flutter.getWidth() * 0.12f
            || r.width() > flutter.getWidth() * 0.44f) continue;
        if (isA) account = new Rect(r);
        else if (isG) general = new Rect(r);
        else player = new Rect(r);
      }
      // Without the header the page is not the settings page, so the overlay is removed.
      if (!settings) { clear(); return; }
      if (instance != null && (instance.flutter != flutter
          || instance.activity != c)) clear();
      if (instance == null) {
        // A new overlay needs both rows, while an existing one may carry on with General alone.
        if (account == null || general == null) return;
        FrameLayout content = ((Activity) c)
            .findViewById(android.R.id.content);
        if (content == null) return;
        instance = new PhoneLanguageRow((Activity) c, flutter, content);
      }
      Rect group = general != null ? general : account;
      if (group != null) {
        // Narrowest tall node containing the drawer column bounds the overlay.
        for (Object node : ((Map<?, ?>) map).values()) {
          Rect r = (Rect) bounds.get(node);
          // A candidate must be at least as wide as the column and at most 45% of the host width.
          // It must be at least 48% of the host height, start below the top 10%, end inside the
          // view, and be centred within the column.
          if (r == null || r.width() < group.width()
              || r.width() > flutter.getWidth() * 0.45f
              || r.height() < flutter.getHeight() * 0.48f
              || r.top < flutter.getHeight() * 0.10f
              || r.bottom > flutter.getHeight()
              || r.centerX() < group.left || r.centerX() > group.right) continue;
          if (overlay == null || r.width() < overlay.width()) overlay = new Rect(r);
        }
      }
      instance.place(account, general, player, active, overlay);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // A reflection mismatch or a failed cast drops the overlay rather than leaving it stale.
      clear();
    }
  }
}
