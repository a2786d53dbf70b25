/*
 * Stand-in for the date picker's calendar model (here only a type).
 */
package unnamed;

public interface PickerModel {
}
