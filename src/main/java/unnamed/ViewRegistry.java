/*
 * The root frame of the player screen that is open, held weakly (current), and a second slot
 * (backup) that onDestroy clears.
 */
package unnamed;

import java.lang.ref.Reference;

public final class ViewRegistry {
    public static Reference current;
    public static Object backup;

    private ViewRegistry() {}
}
