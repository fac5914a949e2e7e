/*
 * Holds the app's method channel to Dart once MainActivity has configured the engine; null before
 * that. OriginalHistoryRoute reaches it by name to ask Dart for a folder's channels.
 */
package unnamed;

public final class yg1 {
    public static di0 s;

    private yg1() {}
}
