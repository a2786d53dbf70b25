/*
 * Stand-in for the UI toolkit's ComposeView: a view that hosts composed content.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class ComposeHostView extends View {
    public ComposeHostView(Context context) {
        super(context);
    }
}
