/*
 * Stand-in for the animation library's FiniteAnimationSpec: an animation spec that ends (a spring
 * here).
 */
package unnamed;

public interface FloatSpec {
}
