/*
 * Handles BasePendingResult messages on the given looper. For what 1 the message carries a Pair. A
 * non-null first element goes to IllegalRangeThrower.raise, and otherwise a NullPointerException
 * is thrown and rethrown, after the result is released. What 2 forces a timeout failure on the
 * pending result unless it is ready, and any other code
 * is logged through Log.wtf and dropped.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultHandler extends LooperHandler {

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                final Pair pair = (Pair) message.obj;
                // The raise call comes first, and the return after it ends handling if raise comes
                // back normally.
                if (pair.first != null) {
                    IllegalRangeThrower.raise();
                    return;
                }
                final Result result = (Result) pair.second;
                // Without a callback the delivery fails with a NullPointerException, which is rethrown.
                try {
                    throw null;
                } catch (RuntimeException e) {
                    BasePendingResult.zal(result);
                    throw e;
                }
            case 2:
                ((BasePendingResult) message.obj).forceFailureUnlessReady(Status.RESULT_TIMEOUT);
                return;
            default:
                // The new Exception is passed only so the log entry carries a stack trace of where
                // the unknown message was handled.
                Log.wtf("BasePendingResult", HashUtil.withPrefix(message.what, "Don't know how to handle message: "), new Exception());
                return;
        }
    }

    /**
     * The looper and marker byte go unchanged to LooperHandler.
     */
    public PendingResultHandler(Looper looper, byte marker) {
        super(looper, marker);
    }
}
