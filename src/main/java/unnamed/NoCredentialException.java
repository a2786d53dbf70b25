/*
 * A GetCredentialException that carries the given message and the no-credential exception type string.
 */
package unnamed;

public final class NoCredentialException extends androidx.credentials.exceptions.GetCredentialException {
    public NoCredentialException(CharSequence charSequence) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", charSequence);
    }
}
