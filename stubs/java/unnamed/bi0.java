/*
 * Stand-in for the Flutter engine's MethodChannel.MethodCallHandler (obfuscated bi0): handles one
 * method call from the other side of a channel and answers it on the result.
 */
package unnamed;

public interface bi0 {
    void onMethodCall(zh0 call, ci0 result);
}
