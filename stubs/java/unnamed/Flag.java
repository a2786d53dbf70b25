/*
 * Stand-in for two merged one-bit holders: a done flag (set once by its owner), and a reference
 * whose being set is the flag.
 */
package unnamed;

public final class Flag {
    public boolean done;
    public Object value;

    public boolean isSet() {
        return value != null;
    }

    public void set(Object value) {
        this.value = value;
    }
}
