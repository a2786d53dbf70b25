/*
 * Abstract base for subclasses supplying build. reset does nothing, and both constructors ignore
 * the insets they receive.
 */
package unnamed;

public abstract class InsetsHolder {

    public final void reset() {
    }

    public InsetsHolder() {
        this(new InsetsCompat());
    }

    public InsetsHolder(InsetsCompat insets) {
    }

    public abstract InsetsCompat build();
}
