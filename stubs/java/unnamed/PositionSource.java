/*
 * Stand-in for the text selection state that gives a handle's position (a packed Offset).
 */
package unnamed;

public interface PositionSource {
    long position();
}
