/*
 * Stand-in for the credential request's callback (androidx.credentials' CredentialManagerCallback
 * as the Play-services provider's lambdas hold it): complete hands it the request's outcome, here
 * the error a ref holds.
 */
package unnamed;

public interface CredentialCall {
    void complete(Object outcome);
}
