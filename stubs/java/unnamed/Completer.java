/*
 * Stand-in for the callback a credential controller completes: with a code saying what happened
 * and the value, if any.
 */
package unnamed;

public interface Completer {
    void complete(int code, Object value);
}
