/*
 * The app's no-argument function: menu buttons, list rows and lazy values run through handle().
 * Its result is used only by LazyHolder; click handlers return null.
 */
package unnamed;

public interface ClickHandler {
    Object handle();
}
