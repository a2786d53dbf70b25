/*
 * Stand-in for the scroll state an action entry asks whether it can scroll.
 */
package unnamed;

public interface Scroller {
    boolean isScrollable();
}
