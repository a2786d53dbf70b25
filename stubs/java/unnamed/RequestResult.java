/*
 * Stand-in for androidx.core's FontRequestWorker.TypefaceResult: a typeface or a failure code.
 */
package unnamed;

import android.graphics.Typeface;

public final class RequestResult {
    public final Typeface typeface;
    public final int result;

    /** A failed result with its reason code. */
    public RequestResult(int result) {
        this.typeface = null;
        this.result = result;
    }

    public RequestResult(Typeface typeface) {
        this.typeface = typeface;
        this.result = 0;
    }

    public boolean isSuccess() {
        return result == 0;
    }
}
