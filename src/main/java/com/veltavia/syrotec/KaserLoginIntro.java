/*
 * Plays a short intro video full screen on the activation activity, then hands control back. open
 * installs the view as content, focuses it and arms a 6 second timeout. Once the TextureView's
 * surface exists, a MediaPlayer plays an asset on it. finish runs once, from completion, error,
 * timeout, a click, centre or enter, or losing window visibility. It releases the player and runs
 * the continuation registered by hold, or shows a plain loading text when none was given. The
 * WeakHashMap lets hold find the intro still running for an activity without keeping that activity
 * alive.
 */
package com.veltavia.syrotec;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

final class KaserLoginIntro extends FrameLayout implements TextureView.SurfaceTextureListener {
    static final WeakHashMap<ActivationActivity, KaserLoginIntro> current = new WeakHashMap<>();
    final ActivationActivity activity;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable timeout = this::finish;
    MediaPlayer player;
    Surface surface;
    Runnable next;
    boolean shown;
    boolean done;

    private KaserLoginIntro(ActivationActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xFF100E0B);
        TextureView view = new TextureView(activity);
        view.setSurfaceTextureListener(this);
        view.setOpaque(true);
        // Largest 16:9 box that fits the screen: 1920×1080 gives 1920×1080, while a 1280×1080
        // screen gives 1280×720.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels * 16 / 9);
        addView(view, new FrameLayout.LayoutParams(width, width * 9 / 16, Gravity.CENTER));
        setFocusableInTouchMode(true);
        setOnClickListener(ignored -> finish());
        setContentDescription(KaserLoginStrings.t(activity,
                "مقدمة الكاسر، اضغط للتخطي"));
    }

    static void open(ActivationActivity activity) {
        KaserLoginIntro view = new KaserLoginIntro(activity);
        current.put(activity, view);
        activity.setContentView(view);
        view.requestFocus();
        view.shown = true;
        // Caps the intro at 6 seconds even if the video never completes.
        view.ui.postDelayed(view.timeout, 6000L);
    }

    /**
     * Returns false when no intro is running or it already ended, so the caller runs its work
     * itself. Otherwise the runnable replaces any earlier one and runs when the intro ends.
     */
    static boolean hold(ActivationActivity activity, Runnable done) {
        KaserLoginIntro view = current.get(activity);
        if (view == null || view.done) return false;
        view.next = done;
        return true;
    }

    /**
     * Listeners are cleared before release so no late callback calls finish against a released
     * player.
     */
    private void release() {
        ui.removeCallbacks(timeout);
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
            player.release();
            player = null;
        }
        if (surface != null) { surface.release(); surface = null; }
    }

    void finish() {
        // done keeps the many end paths from running the continuation twice.
        if (done) return;
        done = true;
        current.remove(activity);
        release();
        Runnable continuation = next;
        next = null;
        // The continuation is dropped when the activity is already going away.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (continuation != null) { continuation.run(); return; }
        FrameLayout fallback = new FrameLayout(activity);
        fallback.setBackgroundColor(0xFF100E0B);
        fallback.addView(KaserLoginScene.txt(activity, "جارٍ فتح التطبيق…",
                false, 0xFFFFD784), new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(fallback);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (done) return;
        // The descriptor may be closed once setDataSource returns, which try-with-resources does
        // after setup.
        try (AssetFileDescriptor media = activity.getAssets().openFd("kaser/reference-motion.mp4")) {
            surface = new Surface(texture);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(media.getFileDescriptor(), media.getStartOffset(), media.getLength());
            player.setOnCompletionListener(value -> finish());
            player.setOnErrorListener((value, type, extra) -> { finish(); return true; });
            player.setOnPreparedListener(value -> {
                if (done) return;
                try { value.start(); } catch (RuntimeException ignored) { finish(); }
            });
            player.prepareAsync();
        } catch (Exception ignored) { ui.post(this::finish); }
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the texture; losing it mid-play ends the
        // intro.
        if (!done) ui.post(this::finish);
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // shown is set in open after setContentView, so only a visibility loss after the intro is
        // up ends it.
        if (shown && visibility != View.VISIBLE && !done) ui.post(this::finish);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the intro without running the continuation, since the view is no longer
        // on screen.
        if (!done) { done = true; next = null; current.remove(activity); release(); }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Skips on key up, so the matching key down has already gone to this focused view.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            finish(); return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
