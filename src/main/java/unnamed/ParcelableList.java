/*
 * A Parcelable wrapper around a list whose equality ignores order and duplicates. writeToParcel
 * writes the list as field 1 inside a header block.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class ParcelableList extends NoContentsParcelable {
	public final List items;

	public ParcelableList(ArrayList items) {
		Ranges.ensureNotNull(items);
		// The list is stored by reference, not copied, so later changes to the caller's list show
		// up here.
		this.items = items;
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof ParcelableList)) {
			return false;
		}
		List otherList = ((ParcelableList) o).items;
		List list = items;
		// Equal when each list contains all elements of the other; for example, [a, a, b] equals
		// [b, a].
		return list.containsAll(otherList)
				&& otherList.containsAll(list);
	}

	@Override
	public final int hashCode() {
		// Hashes the set of elements, which matches the order- and duplicate-insensitive equals.
		return Arrays.hashCode(new Object[]{
				new HashSet(items)
		});
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int headerPosition = Ranges.beginHeader(parcel, 20293);
		Ranges.writeList(parcel, 1, this.items);
		// Must follow the writes, because it completes the header opened at headerPosition for
		// everything written after it.
		Ranges.finishHeader(parcel, headerPosition);
	}

	public static final Parcelable.Creator<ParcelableList> CREATOR = new IndexedCreator((byte) 10);
}
