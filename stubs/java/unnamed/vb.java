/*
 * Stand-in for the Flutter engine's BinaryMessenger (obfuscated vb). Channels are matched by name:
 * host handlers are set through di0.b, Dart handlers are put in dart by the code playing the Dart
 * side (tests, the README example). call delivers a call from Dart to the host, send one from the
 * host to Dart. Calls run at once on the calling thread.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class vb {
    final Map<String, bi0> host = new HashMap<>();
    public final Map<String, bi0> dart = new HashMap<>();

    /** A call from Dart; the host's answer is kept in the returned reply. */
    public fz call(String channel, String method, Object arguments) {
        fz reply = new fz();
        bi0 handler = host.get(channel);
        if (handler == null) {
            reply.b();
            return reply;
        }
        try {
            handler.onMethodCall(new zh0(method, arguments), reply);
        } catch (RuntimeException e) {
            if (!reply.answered) reply.c(null, "error", e.getMessage());
        }
        return reply;
    }

    void send(String channel, String method, Object arguments, ci0 callback) {
        ci0 result = callback != null ? callback : new fz();
        bi0 handler = dart.get(channel);
        if (handler == null) {
            result.b();
            return;
        }
        handler.onMethodCall(new zh0(method, arguments), result);
    }
}
