/*
 * Stand-in for the Flutter engine's MethodChannel (obfuscated di0): a named channel on a
 * messenger. b() sets (or with null removes) the host's handler, a() invokes a Dart method.
 */
package unnamed;

public final class di0 {
    private final vb messenger;
    public final String name;

    public di0(vb messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(bi0 handler) {
        if (handler == null) messenger.host.remove(name);
        else messenger.host.put(name, handler);
    }

    public void a(String method, Object arguments, ci0 callback) {
        messenger.send(name, method, arguments, callback);
    }
}
