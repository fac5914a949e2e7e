/*
 * Stand-in for the Flutter engine's accessibility bridge, under the field names the app's hooks
 * read: a is the root view, g the semantics nodes by id, n the focused node; a node's p is its
 * label and f0 its bounds in root view coordinates. Each tree update is handed to
 * SemanticsHub.updated, as the app's patched engine does. A click is sent to Dart on the
 * "flutter/semantics" channel as ("action", [id, action]).
 */
package flutter.host;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.raldetor.fix.SemanticsHub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.di0;

public final class AccessibilityBridge extends AccessibilityNodeProvider {
    /** One semantics node as Dart describes it. */
    public static final class Node {
        public final int id;
        public final String p;
        public final Rect f0;
        public final boolean clickable;
        public final boolean focused;

        public Node(int id, String label, Rect bounds, boolean clickable, boolean focused) {
            this.id = id;
            p = label;
            f0 = bounds;
            this.clickable = clickable;
            this.focused = focused;
        }
    }

    public final View a;
    public final Map<Integer, Node> g = new HashMap<>();
    public Node n;
    private final di0 actions;

    AccessibilityBridge(View root, FlutterEngine engine) {
        a = root;
        actions = new di0(engine.messenger, "flutter/semantics");
        engine.jni.bridge = this;
        // The app keeps semantics on without a screen reader.
        engine.jni.setSemanticsEnabledInNative(true);
    }

    void update(Node[] nodes) {
        g.clear();
        n = null;
        for (Node node : nodes) {
            g.put(node.id, node);
            if (node.focused) n = node;
        }
        SemanticsHub.updated(this);
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
        Node node = g.get(id);
        if (node == null) return null;
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(a, id);
        info.setPackageName(a.getContext().getPackageName());
        info.setClassName("android.view.View");
        info.setContentDescription(node.p);
        Rect screen = new Rect(node.f0);
        int[] origin = new int[2];
        a.getLocationOnScreen(origin);
        screen.offset(origin[0], origin[1]);
        info.setBoundsInParent(node.f0);
        info.setBoundsInScreen(screen);
        info.setVisibleToUser(a.isShown() && Rect.intersects(node.f0, new Rect(0, 0, a.getWidth(), a.getHeight())));
        info.setClickable(node.clickable);
        if (node.clickable) info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
        info.setFocusable(true);
        info.setFocused(node.focused);
        return info;
    }

    @Override
    public boolean performAction(int id, int action, Bundle arguments) {
        Node node = g.get(id);
        if (node == null || action == AccessibilityNodeInfo.ACTION_CLICK && !node.clickable) return false;
        actions.a("action", Arrays.asList(id, action), null);
        return true;
    }
}
