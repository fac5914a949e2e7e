/*
 * Stand-in for media3's AnalyticsListener (androidx.media3:media3-exoplayer, not served here). The
 * stand-in player keeps the listeners it is given but reports no analytics events.
 */
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
}
