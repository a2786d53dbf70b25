/*
 * Something that shows pickers on the app's behalf.
 */
package unnamed;

public interface PickerHost {
}
