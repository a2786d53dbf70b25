/*
 * Stand-in for a Play services request that is identified by its key.
 */
package unnamed;

public final class ServiceRequest {
    public final String requestKey;

    public ServiceRequest(String requestKey) {
        this.requestKey = requestKey;
    }
}
