/*
 * Stand-in for Play services' IIdentityCredentialService interface.
 */
package unnamed;

public interface IdentityCredentialService {
}
