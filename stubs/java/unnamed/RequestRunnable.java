/*
 * Stand-in for the runnable that reports a request's failure to the request's own callback.
 */
package unnamed;

public final class RequestRunnable implements Runnable {
    public final Request request;
    public final byte kind;

    public RequestRunnable(Request request, byte kind) {
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void run() {
        request.callback.complete(kind, null);
    }
}
