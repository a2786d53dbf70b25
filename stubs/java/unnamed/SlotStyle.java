/*
 * Stand-in for the padding / style of a slot layout (here only a type).
 */
package unnamed;

public interface SlotStyle {
}
