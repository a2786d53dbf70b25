/*
 * A Runnable that carries a subject and a long value, chosen by the kind byte: kind 4 schedules a
 * native view's size flush for the attachment it was queued in.
 */
package unnamed;

import dev.exact.canvas.NativeViewSizing;

public final class BackendTask implements Runnable {
    public final byte kind;
    public final Object subject;
    public final long value;

    public BackendTask(Object subject, long value, byte kind) {
        this.subject = subject;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                NativeViewSizing.scheduleNow((NativeViewSizing) subject, value);
                return;
            default:
                throw new IllegalStateException("BackendTask kind " + kind);
        }
    }
}
