/*
 * Holds a color that the only constructor sets to ColorValues.UNSPECIFIED. toString always reports
 * rippleAlpha as null.
 */
package unnamed;

/** Ripple settings holding a color. */
public final class RippleConfig {
	public final long color;

	public RippleConfig() {
		this.color = ColorValues.UNSPECIFIED;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RippleConfig)) return false;
		RippleConfig config = (RippleConfig) o;
		// Compares the raw packed longs through PackedLongs.equal.
		return PackedLongs.equal(this.color, config.color);
	}

	@Override
	public final int hashCode() {
		long colorValue = this.color;
		int marker = ColorValues.classMarker;
		// Only the color feeds the hash, so instances that are equal always give the same hash.
		int hash = Long.hashCode(colorValue) * 31;
		return hash;
	}

	@Override
	public final String toString() {
		return "RippleConfiguration(color=" + ColorValues.describe(this.color) + ", " + "rippleAlpha=null)";
	}
}
