/*
 * Stand-in for Play services' GmsClient: the connected service interface, read by q()
 * (getService).
 */
package unnamed;

public class RemoteServiceClient {
    public Object service;

    public RemoteServiceClient(Object service) {
        this.service = service;
    }

    public Object q() {
        if (service == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return service;
    }
}
