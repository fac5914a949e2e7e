/*
 * Turns a view click into a ClickHandler call. Mode 0 is used for list rows and mode 1 for menu
 * buttons; both run the handler the same way.
 */
package unnamed;

import android.view.View;

public final class ClickAdapter implements View.OnClickListener {
    private final int mode;
    private final ClickHandler handler;

    public ClickAdapter(int mode, ClickHandler handler) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        handler.handle();
    }
}
