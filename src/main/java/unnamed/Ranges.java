/*
 * Range helpers (Kotlin's RangesKt).
 */
package unnamed;

import android.os.Parcel;
import java.util.List;

public final class Ranges {
    private Ranges() {}

    public static int coerceIn(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : (value > max ? max : value);
    }

    /** value limited to [min, max], as coerceIn does: an empty range (min above max) throws. */
    public static float clamp(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : (value > max ? max : value);
    }

    /** The ints from start up to, not including, end (`start until end`). */
    public static IndexRange exclusiveRange(int start, int end) {
        return new IndexRange(start, end);
    }

    public static IndexRange until(int start, int end) {
        return new IndexRange(start, end);
    }

    /** Throws NullPointerException for a null reference and returns it otherwise. */
    public static <T> T ensureNotNull(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    /** Opens a safe-parcel header for the field id: writes the id and a size placeholder, and returns where the body starts. */
    public static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Closes the header opened at start by writing the body's size into its placeholder. */
    public static void finishHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Writes a list as field id; a null list writes nothing. */
    public static void writeList(Parcel parcel, int id, List list) {
        if (list == null) return;
        int start = beginHeader(parcel, id);
        parcel.writeList(list);
        finishHeader(parcel, start);
    }

    /** Reads an object header written by beginHeader and returns where its body ends. */
    public static int readHeaderEnd(Parcel parcel) {
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) throw new IllegalStateException("Expected object header. Got 0x" + Integer.toHexString(header));
        int size = parcel.readInt();
        return parcel.dataPosition() + size;
    }
}
