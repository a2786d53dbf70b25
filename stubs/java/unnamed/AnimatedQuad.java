/*
 * Stand-in for the UI toolkit's Transition.DeferredAnimation of a size, under the name the
 * element that builds LazyPositionMeasurer uses; the same LazyCache.
 */
package unnamed;

public class AnimatedQuad extends LazyCache {
}
