/*
 * Always returns the boolean it was created with, boxed to a Boolean on each call.
 */
package unnamed;

/** Holds a fixed boolean value. */
public final class BooleanHolder implements ValueSource {
	public final boolean value;

	public BooleanHolder(boolean value) {
		this.value = value;
	}

	@Override
	public final Object getValue() {
		return this.value;
	}
}
