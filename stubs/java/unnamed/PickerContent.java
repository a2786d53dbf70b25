/*
 * Stand-in for the Material picker state a saver stores: its two states and its key.
 */
package unnamed;

public final class PickerContent {
    public final ReadableState firstState;
    public final ReadableState secondState;
    public final Object key;

    public PickerContent(ReadableState firstState, ReadableState secondState, Object key) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.key = key;
    }
}
