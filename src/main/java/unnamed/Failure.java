/*
 * A failed result holding its exception (Kotlin's Result.Failure); callers tell it apart from a
 * value with instanceof.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
