/*
 * Stand-in for the Flutter engine's root view: a FrameLayout holding the render SurfaceView, which
 * hands itself to the app's Tuning.attachSurface when attached, as the app's patched engine does.
 * The viewport metrics the engine would render with (buffer size, pixel ratio, root transform) go
 * through Tuning.px, dpr and root. Its accessibility node provider is the engine's bridge, and it
 * hosts the platform views Dart creates on "flutter/platform_views" ("create" {id, viewType,
 * params}, "dispose" {id}).
 */
package flutter.host;

import android.content.Context;
import android.opengl.Matrix;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import com.raldetor.fix.Tuning;

import unnamed.di0;
import unnamed.vn0;

public final class FlutterView extends FrameLayout {
    public final SurfaceView surface;
    public final AccessibilityBridge bridge;
    public int physicalWidth;
    public int physicalHeight;
    public float devicePixelRatio;
    public final float[] rootTransform = new float[16];
    public final SparseArray<vn0> views = new SparseArray<>();

    FlutterView(Context context, FlutterEngine engine) {
        super(context);
        surface = new SurfaceView(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                Tuning.attachSurface(this);
            }
        };
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusable(true);
        bridge = new AccessibilityBridge(this, engine);
        new di0(engine.messenger, "flutter/platform_views").b((call, result) -> {
            int id = (Integer) call.a("id");
            if ("create".equals(call.a)) {
                FlutterEngine.ViewFactory factory = engine.factories.get(call.a("viewType"));
                if (factory == null) {
                    result.c(null, "error", "unknown view type " + call.a("viewType"));
                    return;
                }
                vn0 view = factory.create(getContext(), id, call.a("params"));
                views.put(id, view);
                addView(view.b(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                result.a(id);
            } else if ("dispose".equals(call.a)) {
                vn0 view = views.get(id);
                if (view != null) {
                    views.remove(id);
                    removeView(view.b());
                    view.a();
                }
                result.a(null);
            } else {
                result.b();
            }
        });
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return bridge;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        physicalWidth = Tuning.px(w);
        physicalHeight = Tuning.px(h);
        devicePixelRatio = Tuning.dpr(getResources().getDisplayMetrics().density);
        Matrix.setIdentityM(rootTransform, 0);
        Tuning.root(rootTransform);
    }

    void destroy() {
        for (int i = 0; i < views.size(); i++) views.valueAt(i).a();
        views.clear();
    }
}
