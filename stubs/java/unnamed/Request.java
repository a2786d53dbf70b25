/*
 * Stand-in for the Play-services credential controller's state of one create request: the context
 * that launches the hidden activity, the receiver its result comes back on, the executor and the
 * callback a failure is reported on.
 */
package unnamed;

import android.content.Context;
import android.os.ResultReceiver;

import java.util.concurrent.Executor;

public final class Request {
    public final Context context;
    public final ResultReceiver origin;
    public Executor executor;
    public Completer callback;

    public Request(Context context, ResultReceiver origin, Executor executor, Completer callback) {
        this.context = context;
        this.origin = origin;
        this.executor = executor;
        this.callback = callback;
    }
}
