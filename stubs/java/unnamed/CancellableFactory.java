/*
 * Stand-in for androidx.activity's OnBackPressedCallback as it is added to a dispatcher: create registers it and returns the registration.
 */
package unnamed;

public interface CancellableFactory {
    CancellableTask create(CancellableDispatcher dispatcher);
}
