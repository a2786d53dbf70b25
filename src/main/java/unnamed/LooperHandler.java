/*
 * A Handler bound to the given looper (the Play services base handler); the marker byte only
 * tells the subclasses' call sites apart.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper, byte marker) {
        super(looper);
    }
}
