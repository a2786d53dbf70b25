/*
 * Stand-in for Play services' identity-credentials client.
 */
package unnamed;

public final class IdentityCredentialClient extends RemoteServiceClient {
    public IdentityCredentialClient(Object service) {
        super(service);
    }
}
