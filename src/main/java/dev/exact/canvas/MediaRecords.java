/*
 * Caches one MediaRecord per allocation id in a static HashMap shared by every caller. The of
 * method returns the cached record while its allocation still matches the one passed by
 * Equality.areEqual; otherwise it makes a new record and stores it over the old one. The record
 * form of forget removes an entry only when that exact instance is still stored.
 */
package dev.exact.canvas;

import java.util.HashMap;

import unnamed.Equality;

/**
 * Keeps one {@link MediaRecord} per allocation id, replaced when the id gets a different allocation.
 */
public final class MediaRecords {
    public static final MediaRecords INSTANCE = new MediaRecords();

    private MediaRecords() {
    }

    private static final HashMap<Integer, MediaRecord> records = new HashMap<>();

    public final MediaRecord of(MediaAllocation allocation) {
        int id = allocation.getId();
        MediaRecord current = records.get(id);
        if (current != null && Equality.areEqual(current.getAllocation$canvas(), allocation)) {
            return current;
        }
        MediaRecord answer = new MediaRecord(allocation);
        records.put(id, answer);
        return answer;
    }

    public final void forget(int id) {
        records.remove(Integer.valueOf(id));
    }

    /**
     * Forget the record only while it is still the one stored for its id.
     */
    public final void forget(MediaRecord record) {
        // The identity check keeps a stale record from removing the newer record that replaced it
        // under the same id.
        if (records.get(record.getId()) == record) {
            forget(record.getId());
        }
    }
}
