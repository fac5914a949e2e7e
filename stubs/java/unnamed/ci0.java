/*
 * Stand-in for the Flutter engine's MethodChannel.Result (obfuscated ci0): a() answers with a
 * value, b() answers "not implemented", c() answers an error with its details, code and message.
 */
package unnamed;

public interface ci0 {
    void a(Object result);

    void b();

    void c(Object details, String code, String message);
}
