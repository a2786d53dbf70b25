/*
 * An unchecked exception with a fixed message and no cause.
 */
package dev.exact.canvas;

/**
 * Thrown when the app's module answers no native call.
 */
final class NoModuleCall extends UnsupportedOperationException {
    public NoModuleCall() {
        super("the app's module answers no native.call");
    }
}
