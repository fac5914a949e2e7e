/*
 * Stand-in for the Kotlin standard library's synchronized lazy value: the initializer (a
 * ClickHandler, the app's no-argument function) runs once, on the first getValue, under a lock.
 */
package unnamed;

public final class LazyHolder {
    private ClickHandler initializer;
    private Object value;

    public LazyHolder(ClickHandler initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.handle();
            initializer = null;
        }
        return value;
    }
}
