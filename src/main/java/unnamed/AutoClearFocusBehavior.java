/*
 * Wraps one int so it compares and hashes by value. equals, hashCode and toString all depend only
 * on that int.
 */
package unnamed;

public final class AutoClearFocusBehavior {
    public final int value;

    public AutoClearFocusBehavior(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AutoClearFocusBehavior) {
            // Any other AutoClearFocusBehavior with the same int is equal, and null or other types
            // give false.
            return this.value == ((AutoClearFocusBehavior)other).value;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public String toString() {
        return HashUtil.wrap(this.value, "AutoClearFocusBehavior(value=", ")");
    }
}
