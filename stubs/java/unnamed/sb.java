/*
 * Stand-in (obfuscated name) for the UI toolkit's AnnotatedString.Builder: starts from a string,
 * a appends one, b builds the result.
 */
package unnamed;

public final class sb {
    private final StringBuilder text;

    public sb(ub start) {
        this.text = new StringBuilder(start.f);
    }

    /** Appends the string. */
    public void a(ub more) {
        text.append(more.f);
    }

    /** The string built so far. */
    public ub b() {
        return new ub(text.toString());
    }
}
