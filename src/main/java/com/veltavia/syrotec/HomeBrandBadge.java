/*
 * Places a round logo badge over the one small, square, unlabeled slot in another component's
 * header, and re-positions it on each update. updated takes the header object and reads its host
 * view and node map through reflected fields a and g. It then reads each node's f0 bounds and p
 * label. The badge shows only when labels for both Movies and Series appear and exactly one square
 * candidate lies in the header band; otherwise clear removes it. Static fields hold the badge, its
 * bitmap, the cached fields and a weak reference to the owning view, so every call works on shared
 * view state.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldetor.fix.Reflect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

/** Overlays the logo badge on the single empty square slot of the home header. */
public final class HomeBrandBadge {
    /**
     * The host view the badge was placed for; a different host triggers clear before a new badge
     * is added.
     */
    private static WeakReference<View> owner = new WeakReference<>(null);
    private static ImageView badge;
    /**
     * Decoded once and reused for every badge; clear never drops it.
     */
    private static Bitmap artwork;
    /**
     * Field lookups are cached from the first header and node seen, and reused for all later ones.
     */
    private static Field hostField;
    private static Field nodesField;
    private static Field boundsField;
    private static Field labelField;
    /**
     * Detaches the badge from its frame and forgets the owner; the artwork and cached fields
     * survive.
     */
    private static void clear() {
        View previousOwner = owner.get();
        if (badge != null && badge.getParent() instanceof FrameLayout) {
            ((FrameLayout) badge.getParent()).removeView(badge);
        }
        badge = null;
        owner.clear();
    }
    /**
     * Compares whole lines only, so a longer line that merely contains "Movies" does not match.
     */
    private static boolean has(String text, String arabic, String arabicAlias, String english) {
        for (String line : text.split("\n")) {
            if (line.equals(arabic) || line.equals(arabicAlias) || line.equals(english)) {
                return true;
            }
        }
        return false;
    }
    public static void updated(Object header) {
        try {
            if (header == null) { clear(); return; }
            if (hostField == null) {
                hostField = Reflect.field(header.getClass(), "a");
                nodesField = Reflect.field(header.getClass(), "g");
            }
            View view = (View) hostField.get(header);
            Map<?, ?> nodes = (Map<?, ?>) nodesField.get(header);
            // The host must be attached and belong to one specific package; otherwise the badge is
            // removed.
            if (view == null || nodes == null
                    || !view.isAttachedToWindow()
                    || !view.getContext().getPackageName().equals("com.raldetor.vip")) {
                clear(); return;
            }
            int width = view.getWidth(), height = view.getHeight();
            // A map with more than 175 nodes is treated as not the home header and drops the
            // badge.
            if (nodes.size() > 175) { clear(); return; }
            Rect anchor = null; int repeated = 0; boolean movies = false, series = false;
            for (Map.Entry<?, ?> entry : nodes.entrySet()) {
                Object node = entry.getValue();
                if (boundsField == null) { boundsField = Reflect.field(node.getClass(), "f0"); labelField = Reflect.field(node.getClass(), "p"); }
                Rect bounds = (Rect) boundsField.get(node);
                // When bounds are still null, asking the view's accessibility provider for that
                // node id fills them in, so the field is read again afterwards.
                if (bounds == null && entry.getKey() instanceof Integer) {
                    AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
                    if (provider != null) {
                        AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo((Integer) entry.getKey());
                        if (info != null) info.recycle(); // materializes the upstream record bounds
                    }
                    bounds = (Rect) boundsField.get(node);
                }
                if (bounds == null) continue;
                Object label = labelField.get(node);
                if (label instanceof String) {
                    String text = ((String) label).trim();
                    movies |= has(text, "الأفلام", "أفلام", "Movies");
                    series |= has(text, "المسلسلات", "مسلسلات", "Series");
                }
                // Candidate rules, relative to host size, for a 1920×1080 host: bottom ≤ 172.8,
                // centre x within 710.4–1478.4, height within 24.84–108, width within 3 px of
                // height. It also needs an integer key and a null or empty label.
                if (bounds.top < 0 || bounds.bottom > height * .16f || bounds.centerX() < width * .37f
                        || bounds.centerX() > width * .77f || bounds.height() < height * .023f
                        || bounds.height() > height * .10f || Math.abs(bounds.width() - bounds.height()) > 3
                        || !(entry.getKey() instanceof Integer) || (label != null && !"".equals(label))) continue;
                // Counts each candidate whose bounds differ from the previous candidate, so one
                // square reported twice in a row still counts as 1.
                if (anchor == null || !anchor.equals(bounds)) repeated++;
                anchor = new Rect(bounds);
            }
            // Needs both section labels and exactly one distinct square; anything else hides the
            // badge.
            if (!movies || !series || repeated != 1 || anchor == null) { clear(); return; }
            if (owner.get() != view) clear();
            Context context = view.getContext();
            // Unwraps ContextWrappers until an Activity appears, so the badge goes into that
            // activity's content frame.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (!(context instanceof Activity) || !"com.syrotec.app.MainActivity".equals(context.getClass().getName())) {
                clear(); return;
            }
            Activity activity = (Activity) context;
            FrameLayout root = activity.findViewById(android.R.id.content);
            if (root == null) { clear(); return; }
            int centerY = anchor.centerY(), centerX = anchor.centerX();
            // Diameter is the smallest of 10% of host height, twice the slot width, twice (slot
            // centre y − 4) and 1.88× the slot width. For height 1080 and a 40 px slot centred at
            // y 60, that is min(108, 80, 112, 75) = 75.
            int margin = Math.round(height * .10f), diameter = Math.min(margin,
                    anchor.width() * 2), below = (centerY - 4) * 2, wide = Math.round(anchor.width() * 1.88f);
            diameter = Math.min(diameter, Math.min(below, wide));
            // The badge must be at least 4 px wider than the slot to cover it; 75 ≥ 44 passes, a
            // 42 px result for a 40 px slot does not.
            if (diameter < anchor.width() + 4) { clear(); return; }
            if (badge == null) {
                if (artwork == null) {
                    try (InputStream input = view.getResources().getAssets().open("kaser/logo.png")) {
                        artwork = BitmapFactory.decodeStream(input);
                    }
                }
                // If the asset cannot be decoded, no badge is created and nothing is cleared.
                if (artwork == null) return;
                GradientDrawable background = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0xFF231B1A, 0xFF130E10});
                background.setShape(GradientDrawable.OVAL);
                background.setStroke(Math.max(1, Math.round(height / 800f)), 0xFF5A4830);
                BitmapDrawable mark = new BitmapDrawable(view.getResources(), artwork);
                mark.setFilterBitmap(true); mark.setGravity(android.view.Gravity.FILL);
                LayerDrawable layers = new LayerDrawable(new Drawable[] {background, mark});
                // The logo is inset about 5.2% of the diameter, at least 2 px; a diameter of 75
                // gives round(3.9) = 4.
                int inset = Math.max(2, Math.round(diameter * .052f));
                layers.setLayerInset(1, inset, inset, inset, inset);
                badge = new ImageView(activity);
                badge.setScaleType(ImageView.ScaleType.FIT_XY);
                badge.setImageDrawable(layers); badge.setFocusable(false);
                badge.setClickable(false);
                // Not focusable, clickable or visible to accessibility, so it never takes D-pad
                // focus or touches from the header beneath.
                badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                owner = new WeakReference<>(view);
                root.addView(badge, new FrameLayout.LayoutParams(diameter, diameter, Gravity.TOP | Gravity.LEFT));
            }
            int[] viewOrigin = new int[2], rootOrigin = new int[2];
            view.getLocationOnScreen(viewOrigin); root.getLocationOnScreen(rootOrigin);
            // Converts the slot centre from host coordinates to root coordinates through both
            // screen origins, then shifts by half the diameter to centre the badge.
            int left = viewOrigin[0] + centerX - diameter / 2 - rootOrigin[0];
            int top = viewOrigin[1] + centerY - diameter / 2 - rootOrigin[1];
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
            // Layout params are re-applied only when position or size changed, avoiding a layout
            // request on every update.
            if (params.leftMargin != left || params.topMargin != top
                    || params.width != diameter || params.height != diameter) {
                params.leftMargin = left; params.topMargin = top;
                params.width = params.height = diameter; badge.setLayoutParams(params);
            }
        } catch (ReflectiveOperationException | RuntimeException | IOException e) {
            // Any reflection, cast, or asset failure hides the badge.
            clear();
        }
    }
}
