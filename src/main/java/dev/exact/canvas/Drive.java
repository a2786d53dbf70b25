/*
 * Callbacks a driver receives: contentReady must be implemented, and windowEntered defaults to a
 * no-op.
 */
package dev.exact.canvas;

public interface Drive {
    void contentReady();

    default void windowEntered() {
    }

    public static final class DefaultImpls {
    }
}
