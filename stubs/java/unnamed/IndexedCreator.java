/*
 * Stand-in for Play-services' generated SafeParcelable creators, picked by kind (10: ParcelableList).
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

public final class IndexedCreator implements Parcelable.Creator {
    public final byte kind;

    public IndexedCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 10: {
                // Reads what ParcelableList.writeToParcel wrote: an object header, then field 1.
                int end = Ranges.readHeaderEnd(parcel);
                ArrayList items = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // The size is always read as a separate int here, while Play services' reader
                    // takes it from the header's high 16 bits unless those are 0xFFFF.
                    int size = parcel.readInt();
                    int start = parcel.dataPosition();
                    if ((header & 0xFFFF) == 1) {
                        items = new ArrayList();
                        parcel.readList(items, getClass().getClassLoader());
                    }
                    parcel.setDataPosition(start + size);
                }
                parcel.setDataPosition(end);
                return new ParcelableList(items == null ? new ArrayList() : items);
            }
            default:
                throw new IllegalArgumentException("No creator of kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 10:
                return new ParcelableList[size];
            default:
                throw new IllegalArgumentException("No creator of kind " + kind);
        }
    }
}
