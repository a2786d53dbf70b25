/*
 * Stand-in for the Material ripple factory: a new ripple indication.
 */
package unnamed;

public final class ResultCallbacks {
    private ResultCallbacks() {
    }

    public static ResultCallbackHolder create() {
        return new ResultCallbackHolder() {
        };
    }
}
