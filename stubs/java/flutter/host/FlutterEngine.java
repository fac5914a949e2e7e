/*
 * Stand-in for the Flutter engine that the host activity runs (the engine cannot be had here). It
 * renders nothing and runs no Dart code: the Dart side (screens' semantics trees, channel calls,
 * catalog files, FlutterSharedPreferences) is played by test code or the README example through
 * messenger, jni and the "flutter/platform_views" channel. On start it picks its Dart UI library
 * as the app's loader hook names it.
 */
package flutter.host;

import android.content.Context;

import com.veltavia.syrotec.OriginalLanguageChoice;

import java.util.HashMap;
import java.util.Map;

import unnamed.vb;
import unnamed.vn0;

public final class FlutterEngine {
    /** Makes the native view of one platform view that Dart asks for. */
    public interface ViewFactory {
        vn0 create(Context context, int id, Object args);
    }

    /** The Dart UI library the engine was started with. */
    public final String library;
    public final vb messenger = new vb();
    public final FlutterJNI jni = new FlutterJNI();
    final Map<String, ViewFactory> factories = new HashMap<>();

    FlutterEngine(Context context) {
        library = String.valueOf(OriginalLanguageChoice.choose(context, "libapp.so"));
    }

    public void registerViewFactory(String viewType, ViewFactory factory) {
        factories.put(viewType, factory);
    }
}
