/*
 * Stand-in for Play services' identity-credential callback stub: completes the task source when
 * the service answers; the kind says which call (1 get, 3 register) it answers.
 */
package unnamed;

import android.os.Binder;
import android.os.Parcel;

public final class IdentityCallbackBinder extends Binder {
    public final TaskSource source;
    public final int kind;

    public IdentityCallbackBinder(TaskSource source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        source.trySetResult(kind);
        return true;
    }
}
