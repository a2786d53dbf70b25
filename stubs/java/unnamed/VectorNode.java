/*
 * Stand-in for the UI toolkit's VNode of a vector image: a node that draws itself.
 */
package unnamed;

public abstract class VectorNode {
    public abstract void draw(DrawingScope scope);
}
