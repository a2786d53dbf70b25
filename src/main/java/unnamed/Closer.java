/*
 * Closing helpers (Kotlin's kotlin.io.closeFinally).
 */
package unnamed;

import java.io.Closeable;

public final class Closer {
    private Closer() {
    }

    /** Closes the resource; a failure while closing is added to cause as suppressed when there is one. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
