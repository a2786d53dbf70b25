/*
 * Stand-in for the UI toolkit's AnnotatedString (spans are not kept here): its
 * text.
 */
package unnamed;

public final class AnnotatedString {
    public final String text;

    public AnnotatedString(String text) {
        this.text = text;
    }
}
