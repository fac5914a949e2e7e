/*
 * Shows an exit prompt with No and Yes buttons over one specific main activity, built entirely in
 * code. request moves itself onto the UI thread and returns early if a prompt is already showing.
 * It builds a rounded panel with a title and two equal-width buttons, then wraps it in an
 * AlertDialog. A weak static reference to that dialog is the only shared state and is cleared on
 * dismiss. Any other activity is simply finished with no prompt, and focus is wired so arrow keys
 * only move between the two buttons.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Exit confirmation dialog with focus trapped to its own two actions. */
public final class ExitConfirmation {
    /**
     * Weak so a dismissed dialog and its activity are not kept alive by this static field; a null
     * get() means no prompt exists.
     */
    private static WeakReference<AlertDialog> active = new WeakReference<>(null);

    private ExitConfirmation() {}

    /**
     * Converts dp to pixels using the screen density, rounded; 12 dp at density 2.0 gives 24 px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 12));
        drawable.setStroke(dp(activity, 2), stroke);
        return drawable;
    }

    /**
     * Each button gets a generated id so the focus links set in request can refer to it.
     */
    private static Button button(Activity activity, String label) {
        Button value = new Button(activity);
        value.setId(View.generateViewId());
        value.setText(label);
        value.setTextColor(0xFFFFFFFF);
        value.setTextSize(20);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setAllCaps(false);
        value.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        value.setMinimumWidth(0);
        value.setMinWidth(0);
        value.setFocusable(true);
        // Clearing the tint lets the state list below show its own colours instead of a theme
        // tint.
        value.setBackgroundTintList(null);
        // StateListDrawable uses the first matching entry, so the focused and pressed states must
        // come before the empty catch-all state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused}, shape(activity, 0xFF73531D, 0xFFFFFFFF));
        background.addState(new int[] {android.R.attr.state_pressed}, shape(activity, 0xFF73531D, 0xFFFFFFFF));
        background.addState(new int[0], shape(activity, 0xFF25211C, 0xFF89703E));
        value.setBackground(background);
        return value;
    }

    public static void request(Activity activity) {
        // Only this exact class name gets the dialog; any other activity finishes at once, as a
        // plain back press would.
        if (!"com.syrotec.app.MainActivity".equals(activity.getClass().getName())) {
            activity.finish();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Re-enters on the UI thread because views and dialogs are built there; the checks above
        // run again on that call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> request(activity));
            return;
        }
        AlertDialog current = active.get();
        // Stops a second dialog stacking on the first when back is pressed again while one is
        // open.
        if (current != null && current.isShowing()) return;

        boolean arabic = KaserLoginLocale.arabic(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(activity, 24), dp(activity, 26), dp(activity, 24), dp(activity, 22));
        content.setBackground(shape(activity, 0xFF171410, 0xFF927543));

        TextView title = new TextView(activity);
        title.setText(arabic ? "هل تريد الخروج من التطبيق؟" : "Exit the app?");
        title.setTextSize(22);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // LTR is forced so No stays on the left even in Arabic layouts.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54));
        rowParams.topMargin = dp(activity, 24);
        content.addView(row, rowParams);

        Button noButton = button(activity, arabic ? "لا" : "No");
        Button yesButton = button(activity, arabic ? "نعم" : "Yes");
        // Width 0 with weight 1 splits the row evenly; only No carries the 12 dp gap between them.
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        equal.rightMargin = dp(activity, 12);
        row.addView(noButton, equal);
        row.addView(yesButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Left and right both point at the other button, so horizontal navigation wraps between
        // the two. Up and down point at the button itself, so focus never leaves the dialog.
        noButton.setNextFocusRightId(yesButton.getId());
        noButton.setNextFocusLeftId(yesButton.getId());
        yesButton.setNextFocusLeftId(noButton.getId());
        yesButton.setNextFocusRightId(noButton.getId());
        noButton.setNextFocusUpId(noButton.getId());
        noButton.setNextFocusDownId(noButton.getId());
        yesButton.setNextFocusUpId(yesButton.getId());
        yesButton.setNextFocusDownId(yesButton.getId());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .create();
        active = new WeakReference<>(dialog);
        dialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but a touch outside it cannot.
        dialog.setCancelable(true);
        noButton.setOnClickListener(view -> dialog.dismiss());
        yesButton.setOnClickListener(view -> {
            dialog.dismiss();
            activity.finish();
        });
        // Clears the reference only if it still points at this dialog, so a newer dialog's entry
        // is not erased.
        dialog.setOnDismissListener(value -> {
            if (active.get() == dialog) active.clear();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel shape show at its corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.68f;
            window.setAttributes(params);
            // Width is 440 dp, capped at screen width minus 40 dp; on a 1920 px wide screen at
            // density 2 that is min(880, 1840) = 880 px.
            int width = Math.min(dp(activity, 440),
                    activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 40));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Initial focus goes to No, so an immediate confirm press does not exit.
        noButton.requestFocus();
        Log.i("EvoExitConfirm", "Exit confirmation displayed");
    }
}
