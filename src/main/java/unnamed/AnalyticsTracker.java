/*
 * The analytics listener the player registers on its main ExoPlayer. It overrides no event: the
 * player keeps no analytics.
 */
package unnamed;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.syrotec.app.Player4KActivity;

public final class AnalyticsTracker implements AnalyticsListener {
    public AnalyticsTracker(Player4KActivity activity) {
    }
}
