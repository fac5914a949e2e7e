/*
 * Stand-in for the Flutter embedding's host activity: onCreate starts the engine stand-in, lets
 * the subclass configure it (channels, platform-view factories) and shows its root view. Back goes
 * to Dart's navigator as "popRoute" on "flutter/navigation"; unless Dart answers true (it popped a
 * route), the app leaves through popSystemNavigator, as Dart's SystemNavigator.pop would.
 */
package flutter.host;

import android.app.Activity;
import android.os.Bundle;

import unnamed.ci0;
import unnamed.di0;

public class FlutterActivity extends Activity {
    public FlutterEngine engine;
    public FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        flutterView = new FlutterView(this, engine);
        configureFlutterEngine(engine);
        setContentView(flutterView);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }

    /** Leaves the app when Dart has nothing left to pop. */
    public boolean popSystemNavigator() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        new di0(engine.messenger, "flutter/navigation").a("popRoute", null, new ci0() {
            @Override
            public void a(Object popped) {
                if (!Boolean.TRUE.equals(popped)) popSystemNavigator();
            }

            @Override
            public void b() {
                popSystemNavigator();
            }

            @Override
            public void c(Object details, String code, String message) {
                popSystemNavigator();
            }
        });
    }

    @Override
    protected void onDestroy() {
        flutterView.destroy();
        super.onDestroy();
    }
}
