/*
 * Stand-in for the date picker's year range (here only a type).
 */
package unnamed;

public interface PickerRange {
}
