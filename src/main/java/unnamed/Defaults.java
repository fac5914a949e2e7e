/*
 * A singleton the player reads once when it is built; it carries no values.
 */
package unnamed;

public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();

    private Defaults() {}
}
