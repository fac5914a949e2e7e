/*
 * Stand-in for the Flutter engine's reply to a call from Dart (obfuscated fz, the Result handed to
 * a MethodCallHandler). The engine would encode the answer back to Dart; here the answer is kept
 * in its fields, where the Dart side (test code) reads it. Only the first answer counts.
 */
package unnamed;

public final class fz implements ci0 {
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String code;
    public String message;
    public Object details;

    private void answer() {
        if (answered) throw new IllegalStateException("Reply already submitted");
        answered = true;
    }

    @Override
    public void a(Object result) {
        answer();
        value = result;
    }

    @Override
    public void b() {
        answer();
        notImplemented = true;
    }

    @Override
    public void c(Object details, String code, String message) {
        answer();
        this.details = details;
        this.code = code;
        this.message = message;
    }
}
