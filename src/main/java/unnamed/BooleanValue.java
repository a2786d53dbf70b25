/*
 * A boolean inside the EncodedValue family, ordered first by type order and then by value. equals
 * and hashCode depend only on the value, together with a type order that is the same for every
 * instance.
 */
package unnamed;

import java.util.Arrays;

/** Encoded boolean value. */
public final class BooleanValue extends EncodedValue {
	public final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public final int typeOrder() {
		return EncodedValue.typeOrderOf((byte) -32);
	}

	@Override
	public final int compareTo(Object o) {
		// Equal type orders are taken to mean the other value is also a BooleanValue, because of
		// the cast below.
		EncodedValue valueWithTypeOrder = (EncodedValue) o;
		// if values have different type order then use that for comparing
		int thisTypeOrder = this.typeOrder();
		int otherTypeOrder = valueWithTypeOrder.typeOrder();
		if (thisTypeOrder != otherTypeOrder) {
			// A different type decides the order on its own, whatever the boolean values are.
			return thisTypeOrder - otherTypeOrder;
		}
		// otherwise compare the booleans
		return Boolean.compare(this.value, ((BooleanValue) valueWithTypeOrder).value);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BooleanValue other = (BooleanValue) o;
		return value == other.value;
	}

	@Override
	public final int hashCode() {
		// Mixes in the same constant type order that equals implies, so equal values always give
		// equal hashes.
		return Arrays.hashCode(new Object[]{typeOrderOf((byte) -32), this.value});
	}

	@Override
	public final String toString() {
		return String.valueOf(this.value);
	}
}
