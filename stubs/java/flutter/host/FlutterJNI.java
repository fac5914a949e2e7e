/*
 * Stand-in for the Flutter engine's JNI bridge. setSemanticsEnabledInNative passes the wanted
 * state through the app's Tuning.semantics hook, as the app's patched engine does. updateSemantics
 * is where the Dart side sends a screen's semantics tree; while semantics are off the engine sends
 * none, so the tree is dropped.
 */
package flutter.host;

import com.raldetor.fix.Tuning;

public final class FlutterJNI {
    public boolean semanticsEnabled;
    AccessibilityBridge bridge;

    public void setSemanticsEnabledInNative(boolean enabled) {
        semanticsEnabled = Tuning.semantics(this, enabled);
    }

    /** Dart side: the semantics tree of the screen now shown. */
    public void updateSemantics(AccessibilityBridge.Node... nodes) {
        if (semanticsEnabled && bridge != null) bridge.update(nodes);
    }
}
