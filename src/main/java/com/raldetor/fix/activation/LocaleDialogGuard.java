/*
 * Shows a locale dialog and weakly remembers it together with its hosting activity, so showing can
 * tell whether that activity still has it up. The dismiss listener clears both only when the
 * dismissed dialog is the remembered one, so dismissing an older dialog cannot erase a newer one.
 */
package com.raldetor.fix.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public final class LocaleDialogGuard {

  private LocaleDialogGuard() {}

  private static WeakReference<AlertDialog> current = new WeakReference<>(null);
  private static WeakReference<Activity> owner = new WeakReference<>(null);

  public static AlertDialog show(AlertDialog.Builder builder) {
    // builder.show is outside the try, so its exceptions reach the caller; bookkeeping failures
    // are ignored and the dialog is still returned.
    AlertDialog dialog = builder.show();
    try {
      current = new WeakReference<>(dialog);
      owner = new WeakReference<>(activity(dialog.getContext()));
      // This replaces any dismiss listener the builder put on the dialog.
      dialog.setOnDismissListener(
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface finished) {
              if (current.get() == finished) {
                current = new WeakReference<>(null);
                owner = new WeakReference<>(null);
              }
            }
          });
    } catch (RuntimeException ignored) {
    }
    return dialog;
  }

  public static boolean showing(Activity activity) {
    AlertDialog dialog = current.get();
    return dialog != null
        && activity != null
        && owner.get() == activity
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && dialog.isShowing();
  }

  // Unwraps context wrappers (bounded depth) to find the hosting activity.
  private static Activity activity(Context context) {
    for (int depth = 0; context != null && depth < 12; depth++) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      // A context that is neither an activity nor a wrapper ends the search with null.
      if (!(context instanceof ContextWrapper)) {
        return null;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
