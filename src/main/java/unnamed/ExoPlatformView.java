/*
 * Wraps an ExoPlayer in a black FrameLayout that holds a SurfaceView, and controls it through
 * onMethodCall, which matches call.a against string cases and answers on result. The constructor
 * builds the player with an OkHttp data source, a renderers factory with decoder fallback, a
 * buffer policy that depends on device size, and configured extractors. A player listener records
 * the video size and the error name. Those sizes, container layout changes and fitMode feed
 * updateVideoSize, which resizes the surface. a() detaches from its method channel, abandons audio
 * focus and releases the player.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.util.Map;

import okhttp3.Call;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ExoPlatformView implements vn0, bi0 {
    public final FrameLayout container;
    public final SurfaceView surfaceView;
    public final ExoPlayer player;
    public final AudioFocusHelper audioFocus;
    public final di0 channel;
    public final Handler mainHandler;
    /**
     * Holds the error code name of the last player error. open resets it to null, and state
     * reports it.
     */
    public String errorMessage;
    public int videoWidth;
    public int videoHeight;
    public float aspectRatio;
    /**
     * 0 fits the video inside the container, 1 fills the container and lets the video overflow,
     * and 2 stretches it to the container's size.
     */
    public int fitMode;
    public boolean sizeKnown;

    public ExoPlatformView(Context context, int id, vb binding) {
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(0xFF000000);
        container.setFocusable(false);
        // Blocking descendant focus and making the surface non-focusable keeps key focus out of
        // the video area.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.container = container;

        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setFocusable(false);
        this.surfaceView = surfaceView;

        channel = new di0(binding, "syrotec/exo_" + id);

        mainHandler = new Handler(Looper.getMainLooper());
        aspectRatio = 1.0f;

        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory((Call.Factory) ExoSupport.client.get())
                .setUserAgent("EvoTV/1.0");

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .forceEnableMediaCodecAsynchronousQueueing();

        // Buffer durations in ms: min, max, for playback, for playback after rebuffer.
        DefaultLoadControl loadControl;
        // Large devices keep less media in time but get a 24 MiB byte target. Other devices buffer
        // 15 to 40 seconds with the library's default byte target.
        if (ExoSupport.isLargeDevice(context)) {
            loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8000, 20000, 2000, 5000)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .build();
        } else {
            loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 40000, 2000, 5000)
                .build();
        }

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(9)
                .setConstantBitrateSeekingEnabled(true);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory))
                .build();

        container.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Reruns updateVideoSize whenever the container's bounds change, in addition to the calls
        // from video size changes and fit changes.
        container.addOnLayoutChangeListener((view, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) ->
                updateVideoSize());

        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // A size with a zero or negative dimension resets width and height to 0 and the
                // aspect ratio to 1, so updateVideoSize fills the whole container.
                sizeKnown = videoSize.width > 0 && videoSize.height > 0;
                videoWidth = sizeKnown ? videoSize.width : 0;
                videoHeight = sizeKnown ? videoSize.height : 0;
                aspectRatio = videoWidth > 0 && videoHeight > 0 ? videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height : 1.0f;
                container.requestLayout();
            }

            @Override
            public void onRenderedFirstFrame() {
                // Re-apply scale and repaint once after the first decoded frame.
                container.requestLayout();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                errorMessage = error.getErrorCodeName();
            }
        });

        channel.b(this);
        audioFocus = new AudioFocusHelper(context, player);
    }

    /**
     * Example: in a 1920x1080 container (ratio 1.78) with a video ratio of 1.33, the video is not
     * wider. Fit mode 0 gives 1440x1080, and fit mode 1 gives 1920x1440, which overflows
     * vertically. Both are centred. Any other non-2 value takes the width branch.
     */
    public void updateVideoSize() {
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        // Before the first layout the container has no size, so nothing is computed.
        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        int targetWidth = containerWidth;
        int targetHeight = containerHeight;

        if (fitMode != 2 && videoWidth > 0 && videoHeight > 0) {
            boolean videoWider = aspectRatio > containerWidth / (float) containerHeight;
            boolean fitHeight = (fitMode == 0 && videoWider) || (fitMode == 1 && !videoWider);
            if (fitHeight) {
                targetHeight = (int) (containerWidth / aspectRatio);
            } else {
                targetWidth = (int) (containerHeight * aspectRatio);
            }
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Only a real change is posted. setLayoutParams triggers another layout and so another
        // call here, which then finds equal values and stops. Posting moves the update out of the
        // current layout pass.
        if (layoutParams.width != targetWidth || layoutParams.height != targetHeight) {
            layoutParams.width = targetWidth;
            layoutParams.height = targetHeight;
            layoutParams.gravity = Gravity.CENTER;
            mainHandler.post(() -> surfaceView.setLayoutParams(layoutParams));
        }
    }

    @Override
    public View b() {
        return container;
    }

    @Override
    public void onMethodCall(zh0 call, ci0 result) {
        try {
            switch (call.a) {
                // Resets the error and size first so state reports nothing stale. A missing url
                // becomes an empty string. A missing or non-positive startMs becomes C.TIME_UNSET,
                // the default start position. The result is answered right after prepare, before
                // anything has loaded.
                case "open": {
                    String url = (String) call.a("url");
                    if (url == null) {
                        url = "";
                    }
                    Number startArg = (Number) call.a("startMs");
                    long startMs = startArg != null ? startArg.longValue() : 0L;
                    errorMessage = null;
                    videoWidth = 0;
                    videoHeight = 0;
                    sizeKnown = false;

                    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(Uri.parse(url));
                    if (StringsKt.endsWith(url, ".m3u8", false)) {
                        // Mark the item as HLS.
                        mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
                    }
                    MediaItem mediaItem = mediaItemBuilder.build();

                    // setPlayWhenReady(true) makes playback start on its own once enough is
                    // buffered.
                    player.setMediaItem(mediaItem, startMs > 0L ? startMs : C.TIME_UNSET);
                    player.prepare();
                    player.setPlayWhenReady(true);
                    result.a(null);
                    break;
                }
                case "play":
                    player.play();
                    result.a(null);
                    break;
                case "pause":
                    player.pause();
                    result.a(null);
                    break;
                case "stop":
                    player.stop();
                    result.a(null);
                    break;
                case "seek": {
                    // A missing value seeks to 0.
                    Number ms = (Number) call.a("ms");
                    player.seekTo(ms != null ? ms.longValue() : 0L);
                    result.a(null);
                    break;
                }
                case "speed": {
                    Number speed = (Number) call.a("v");
                    // A missing value resets the speed to 1.0.
                    player.setPlaybackSpeed(speed != null ? speed.floatValue() : 1.0f);
                    result.a(null);
                    break;
                }
                case "volume": {
                    Number volume = (Number) call.a("v");
                    player.setVolume(
                            RangesKt.coerceIn(volume != null ? volume.floatValue() : 1.0f, 0f, 1f));
                    result.a(null);
                    break;
                }
                case "fit":
                    // Cast to Integer, so an argument of another numeric type throws and ends in
                    // the catch below. A missing value selects fit mode 0.
                    Integer newFitMode = (Integer) call.a("v");
                    fitMode = newFitMode != null ? newFitMode : 0;
                    updateVideoSize();
                    result.a(null);
                    break;
                case "state": {
                    // buffering is also true in STATE_IDLE, so before open or after stop the
                    // player reads as buffering. A negative position and an unknown duration are
                    // both reported as 0, and w and h stay 0 until a valid size arrives.
                    Map<String, Object> stateMap = MapsKt.mapOf(new Pair[] {
                            new Pair("playing", player.isPlaying()),
                            new Pair("buffering",
                                    player.getPlaybackState() == Player.STATE_BUFFERING
                                            || player.getPlaybackState() == Player.STATE_IDLE),
                            new Pair("ended",
                                    player.getPlaybackState() == Player.STATE_ENDED),
                            new Pair("pos",
                                    player.getCurrentPosition() < 0 ? 0L : player.getCurrentPosition()),
                            new Pair("dur",
                                    player.getDuration() != C.TIME_UNSET ? player.getDuration() : 0L),
                            new Pair("w", videoWidth),
                            new Pair("h", videoHeight),
                            new Pair("error", errorMessage)});
                    result.a(stateMap);
                    break;
                }
                default:
                    result.b();
                    break;
            }
        } catch (Exception error) {
            result.c(null, "exo", error.getMessage());
        }
    }

    @Override
    public void a() {
        channel.b(null);
        audioFocus.release();
        player.release();
    }
}
