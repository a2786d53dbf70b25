/*
 * Value type with two predefined constants, STATIC (2, false) and ANIMATED (1, true); equality and
 * hashing use both fields. toString names a constant when equal to it and prints "Invalid" for any
 * other pair, such as (1, false).
 */
package unnamed;

public final class TextMotion {
    public static final TextMotion STATIC = new TextMotion(2, false);
    public static final TextMotion ANIMATED = new TextMotion(1, true);

    public final int value;
    public final boolean animated;

    public TextMotion(int value, boolean animated) {
        this.value = value;
        this.animated = animated;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TextMotion)) return false;
        TextMotion that = (TextMotion) other;
        return this.value == that.value && this.animated == that.animated;
    }

    public int hashCode() {
        int result = Integer.hashCode(this.value);
        return 31 * result + Boolean.hashCode(this.animated);
    }

    public String toString() {
        return this.equals(STATIC) ? "TextMotion.Static"
                : this.equals(ANIMATED) ? "TextMotion.Animated"
                : "Invalid";
    }
}
