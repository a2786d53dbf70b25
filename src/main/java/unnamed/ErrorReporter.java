/*
 * Writes a problem the caller can't answer to the log.
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        Log.w("exact", message);
    }
}
