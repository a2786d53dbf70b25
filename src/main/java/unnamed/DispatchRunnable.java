/*
 * One Runnable class for several posted tasks, chosen by the kind byte: kind 14 checks a display's
 * refresh period, kind 18 captures the feedback module's window for a reply, kind 22 tells a
 * storage-clearing callback that it is done (with null), and kind 24 flushes a native view's
 * pending size.
 */
package unnamed;

import dev.exact.canvas.DisplayPeriod;
import dev.exact.canvas.ExactReply;
import dev.exact.canvas.NativeViewSizing;

import exact.app.Module;

public final class DispatchRunnable implements Runnable {
    public final byte kind;
    public final Object subject;
    public final Object arg;

    public DispatchRunnable(Object subject, byte kind) {
        this(subject, null, kind);
    }

    public DispatchRunnable(Object subject, Object arg, byte kind) {
        this.subject = subject;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() {
        switch (kind) {
            case 14:
                DisplayPeriod.checkPeriod((DisplayPeriod) subject);
                return;
            case 18:
                ((Module) subject).captureScreenshot((ExactReply) arg);
                return;
            case 22:
                ((ResultCallback) subject).invoke(null);
                return;
            case 24:
                NativeViewSizing.flushNow((NativeViewSizing) subject);
                return;
            default:
                throw new IllegalStateException("DispatchRunnable kind " + kind);
        }
    }
}
