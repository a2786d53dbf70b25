/*
 * Stand-in for a theme value: its colour.
 */
package unnamed;

public final class ThemeState {
    public final long color;

    public ThemeState(long color) {
        this.color = color;
    }
}
