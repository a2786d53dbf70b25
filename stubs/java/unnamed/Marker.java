/*
 * Stand-in for kotlinx.coroutines' list-node marker type (a tag interface for sentinel nodes).
 */
package unnamed;

public interface Marker {
}
