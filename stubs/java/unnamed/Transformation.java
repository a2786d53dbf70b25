/*
 * Stand-in for the UI toolkit's visual transformation handed to transformed content.
 */
package unnamed;

public interface Transformation {
}
