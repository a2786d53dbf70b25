/*
 * Stand-in for the lifecycle library's LifecycleOwner (here only a type).
 */
package unnamed;

public interface LifecycleOwnerRef {
}
