/*
 * Stand-in for the binder-stub implementation behind a delegating host: hands each request to its callback.
 */
package unnamed;

public final class RequestHandler {
    public void handle(HostRequest request, HostSurface surface, HostCallback callback, HostAttribution attribution) {
        callback.onRequest(request, surface, attribution);
    }
}
