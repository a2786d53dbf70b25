/*
 * Stand-in for a text classification holder: what it classifies, whether a result is pending, and
 * the latest result.
 */
package unnamed;

public final class Holder {
    public final Object source;
    public final Flag pending = new Flag();
    public final ValueState result = new ValueState();

    public Holder(Object source) {
        this.source = source;
    }
}
