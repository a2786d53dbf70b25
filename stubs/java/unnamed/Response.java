/*
 * Stand-in for Play services' FIDO registration answer: a pending intent to show, or a result that
 * came back directly.
 */
package unnamed;

import android.app.PendingIntent;

public final class Response {
    public final PendingIntent pendingIntent;
    public final Fallback fallback;

    public Response(PendingIntent pendingIntent, Fallback fallback) {
        this.pendingIntent = pendingIntent;
        this.fallback = fallback;
    }
}
