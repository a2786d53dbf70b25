/*
 * Stand-in for the lifecycle library's observer of a fragment's view lifecycle owner: told of each
 * new owner (null once the view is gone).
 */
package unnamed;

public interface LifecycleOwnerObserver {
    void verifyViewCreated(Object owner);
}
