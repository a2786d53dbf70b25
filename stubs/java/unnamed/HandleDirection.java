/*
 * Stand-in for the side a selection handle's anchor points to.
 */
package unnamed;

public enum HandleDirection {
    Left,
    Right
}
