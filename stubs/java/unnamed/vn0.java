/*
 * Stand-in for the Flutter engine's PlatformView (obfuscated vn0): a native view that the engine
 * embeds for Dart. b() gives its view, a() disposes it.
 */
package unnamed;

import android.view.View;

public interface vn0 {
    View b();

    void a();
}
