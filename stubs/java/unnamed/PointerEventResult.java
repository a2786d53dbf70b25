/*
 * Stand-in for the UI toolkit's PointerInputEvent: the pointers of one MotionEvent.
 */
package unnamed;

import android.view.MotionEvent;
import java.util.List;

public final class PointerEventResult {
    public final List<PointerData> pointers;
    public final MotionEvent motionEvent;
    public final byte kind;

    public PointerEventResult(List<PointerData> pointers, MotionEvent motionEvent, byte kind) {
        this.pointers = pointers;
        this.motionEvent = motionEvent;
        this.kind = kind;
    }
}
