/*
 * A mutable holder a callback can read after it is built (Kotlin's Ref.ObjectRef).
 */
package unnamed;

public final class ErrorRef {
    public Object value;
}
