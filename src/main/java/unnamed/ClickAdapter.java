/*
 * Turns a view click into a Function0 call. Mode 0 is used for list rows and mode 1 for menu
 * buttons; both run the handler the same way.
 */
package unnamed;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickAdapter implements View.OnClickListener {
    private final int mode;
    private final Function0 handler;

    public ClickAdapter(int mode, Function0 handler) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        handler.invoke();
    }
}
