/*
 * A CredentialFailure that carries the given message and the no-credential exception type string.
 */
package unnamed;

public final class NoCredentialException extends CredentialFailure {
    public NoCredentialException(CharSequence charSequence) {
        super(charSequence, "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL");
    }
}
