/*
 * Stand-in for the public callback that receives a host request's outcome.
 */
package unnamed;

public interface HostCallback {
    /** Receives the request, with the surface and attribution it came with. */
    void onRequest(HostRequest request, HostSurface surface, HostAttribution attribution);
}
