/*
 * Immutable value of an item, start, end and tag, with equality, hashing and text built field by
 * field.
 */
package unnamed;

public final class MutableRange {
    public final Object item;
    public final int start;
    public final int end;
    public final String tag;

    public MutableRange(Object item, int start, int end, String tag) {
        super();
        this.item = item;
        this.start = start;
        this.end = end;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof MutableRange) {
                // Item and tag are compared through Equality.areEqual, so an instance is checked
                // against any MutableRange field by field, whatever the order of the checks.
                if (!Equality.areEqual(this.item, ((MutableRange)other).item)) {
                    return false;
                }
                if (this.start != ((MutableRange)other).start) {
                    return false;
                }
                if (this.end != ((MutableRange)other).end) {
                    return false;
                }
                if (!Equality.areEqual(this.tag, ((MutableRange)other).tag)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Mixes the item hash (0 for a null item) with start and then end, using factor 31, and
        // adds the tag's hash (0 for a null tag).
        return (this.tag != null ? this.tag.hashCode() : 0) + HashUtil.mix(this.end, HashUtil.mix(this.start, (this.item != null ? this.item.hashCode() : 0) * 31, 31), 31);
    }

    @Override
    public String toString() {
        return "MutableRange(item=" + this.item + ", start=" + this.start + ", end=" + this.end + ", tag=" + this.tag + ")";
    }
}
