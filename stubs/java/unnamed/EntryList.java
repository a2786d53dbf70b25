/*
 * Stand-in for Kotlin's EnumEntries: the constants of an enum as a read-only list.
 */
package unnamed;

public final class EntryList {
    private final Object[] entries;

    public EntryList(Object[] entries) {
        this.entries = entries.clone();
    }

    public int entryCount() {
        return entries.length;
    }

    public Object get(int index) {
        return entries[index];
    }
}
