/*
 * Told when attached children should drop their state.
 */
package unnamed;

public interface AttachListener {
    void clearState();
}
