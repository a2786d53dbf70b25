/*
 * Stand-in for appcompat's colour-filter cache (ResourceManagerInternal.ColorFilterLruCache): the
 * last six PorterDuff filters made, one per colour and mode.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.LruCache;

public final class ColorFilterCache {
    private static final LruCache<Long, PorterDuffColorFilter> FILTERS = new LruCache<>(6);

    private ColorFilterCache() {
    }

    /** The cached filter for color and mode, made and cached on a miss. */
    public static PorterDuffColorFilter obtain(int color, PorterDuff.Mode mode) {
        Long key = ((long) mode.ordinal() << 32) | (color & 0xFFFFFFFFL);
        PorterDuffColorFilter filter = FILTERS.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            FILTERS.put(key, filter);
        }
        return filter;
    }
}
