/*
 * Stand-in for a text selection: the selected text.
 */
package unnamed;

public final class Selection {
    public final String text;

    public Selection(String text) {
        this.text = text;
    }
}
