/*
 * The picker host in force, or null when none is set.
 */
package unnamed;

public final class PickerHosts {
    public static PickerHost current;

    private PickerHosts() {
    }
}
