/*
 * Stand-in for the date picker's date formatter (here only a type).
 */
package unnamed;

public interface PickerFormatter {
}
