/*
 * Stand-in for the UI toolkit's text-field selection state, as the selection menu reads it: the
 * selection, its range, the offset mapping, and the pending text classification.
 */
package unnamed;

public class ViewState {
    public boolean selectionVisible;
    public Selection selection;
    public SelectionRange selectionRange;
    public OffsetMapper offsetMapping;
    public Holder classifications;

    public boolean isSelectionVisible() {
        return selectionVisible;
    }

    public Selection getSelection() {
        return selection;
    }
}
