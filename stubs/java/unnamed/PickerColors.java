/*
 * Stand-in for the date picker's colours (here only a type).
 */
package unnamed;

public interface PickerColors {
}
