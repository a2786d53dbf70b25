/*
 * Stand-in for a UI-toolkit holder of composition locals: the local coroutine scope.
 */
package unnamed;

public final class FontHolder {
    public static final TypedAttribute coroutineScope = new TypedAttribute("LocalCoroutineScope", null);

    private FontHolder() {
    }
}
