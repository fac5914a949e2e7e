package unnamed;

import static org.junit.Assert.assertArrayEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoPlatformViewTest {
    /** The surface size for a video of w x h in the 1920x1080 container. */
    private static int[] surface(ExoPlatformView view, int fitMode, int w, int h) {
        view.fitMode = fitMode;
        view.videoWidth = w;
        view.videoHeight = h;
        view.aspectRatio = h > 0 ? w / (float) h : 1f;
        view.updateVideoSize();
        ViewGroup.LayoutParams params = view.surfaceView.getLayoutParams();
        return new int[] {params.width, params.height};
    }

    @Test public void updateVideoSizeFitsFillsOrStretchesPerFitMode() {
        ExoPlatformView view = new ExoPlatformView(RuntimeEnvironment.getApplication(), 1, new vb());
        view.container.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.container.layout(0, 0, 1920, 1080);
        // A 5:4 video is narrower than the container: fit keeps the height, fill the width.
        assertArrayEquals(new int[] {1350, 1080}, surface(view, 0, 1250, 1000));
        assertArrayEquals(new int[] {1920, 1536}, surface(view, 1, 1250, 1000));
        assertArrayEquals(new int[] {1920, 1080}, surface(view, 2, 1250, 1000));
        // A 2:1 video is wider: fit keeps the width, fill the height.
        assertArrayEquals(new int[] {1920, 960}, surface(view, 0, 2000, 1000));
        assertArrayEquals(new int[] {2160, 1080}, surface(view, 1, 2000, 1000));
        // An unknown size fills the container in any mode.
        assertArrayEquals(new int[] {1920, 1080}, surface(view, 1, 0, 0));
        view.a();
    }
}
