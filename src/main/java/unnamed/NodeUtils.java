/*
 * Base of the hosts that give a fragment-style child manager a place to live (FragmentHostCallback).
 */
package unnamed;

public abstract class NodeUtils {

    /**
     * Appends the selection menu's default entries: copy (and cut where the selection shows) for a
     * non-empty range, then select-all unless the range already covers the text.
     */
    public static void appendDefaults(MenuBuilder builder, android.content.Context context, boolean selectionVisible,
            String text, long range) {
        int start = (int) (range >> 32);
        int end = (int) (range & 0xffffffffL);
        if (start != end) {
            if (selectionVisible) {
                builder.items.add(android.R.id.cut);
            }
            builder.items.add(android.R.id.copy);
        }
        if (Math.min(start, end) != 0 || Math.max(start, end) != text.length()) {
            builder.items.add(android.R.id.selectAll);
        }
    }
}
