/*
 * Stand-in for a Play services status-callback stub: the binder the service answers on, which
 * completes the wrapped task source with the parcel it receives.
 */
package unnamed;

import android.os.Binder;
import android.os.Parcel;

public final class TaskCallbackBinder extends Binder {
    public final TaskSource source;

    public TaskCallbackBinder(TaskSource source) {
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        source.trySetResult(code);
        return true;
    }
}
