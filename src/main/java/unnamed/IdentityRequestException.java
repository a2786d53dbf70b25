/*
 * Refusal of an identity request, carrying the DOM error name the reply is sent under (TypeError
 * when none is given).
 */
package unnamed;

public final class IdentityRequestException extends Exception {
    public final String errorName;

    public IdentityRequestException(String message, String errorName) {
        super(message);
        this.errorName = errorName;
    }

    public IdentityRequestException(String message) {
        this(message, "TypeError");
    }
}
