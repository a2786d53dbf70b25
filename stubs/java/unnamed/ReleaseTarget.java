/*
 * Stand-in for a releasable resource held by the merged state holder.
 */
package unnamed;

public interface ReleaseTarget {
}
