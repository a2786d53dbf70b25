/*
 * Value key combining a context, options, a duration and a state. Two keys match only when all
 * four are equal, with durations compared through TimeUtils.equal, and the hash mixes the same
 * four values.
 */
package unnamed;

import android.content.Context;

public final class CacheKey {
    public final Context context;
    public final CacheOptions options;
    public final long duration;
    public final CacheState state;

    public CacheKey(Context context, CacheOptions options, long duration, CacheState state) {
        this.context = context;
        this.options = options;
        this.duration = duration;
        this.state = state;
    }

    @Override
    public final boolean equals(Object other) {
        Class clazz;
        if (this == other) {
            return true;
        }
        if (other != null) {
            clazz = other.getClass();
        } else {
            clazz = null;
        }
        // Requires exactly the same class, so subclasses and null never equal a CacheKey.
        if (!CacheKey.class.equals(clazz)) {
            return false;
        }
        CacheKey that = (CacheKey) other;
        if (Equality.areEqual(this.context, that.context) && Equality.areEqual(this.options, that.options)) {
            long otherDuration = that.duration;
            int durationMarker = Durations.marker;
            if (TimeUtils.equal(this.duration, otherDuration) && this.state.equals(that.state)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Dereferences context, options and state, so hashing fails with NullPointerException if
        // any of them is null.
        int hash = ((this.context.hashCode() * 31) + this.options.hashCode()) * 31;
        int durationMarker = Durations.marker;
        int combined = HashUtil.combine(this.duration, hash, 31);
        return this.state.hashCode() + combined;
    }
}
