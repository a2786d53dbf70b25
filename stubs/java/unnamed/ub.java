/*
 * Stand-in (obfuscated name) for the UI toolkit's AnnotatedString (spans are not kept here): f is
 * its text.
 */
package unnamed;

public final class ub {
    public final String f;

    public ub(String text) {
        this.f = text;
    }
}
