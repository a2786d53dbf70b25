/*
 * Stand-in for Play services' compliance options of a call: two ints, a third int and a flag.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no CREATOR, which Android's Parcelable contract expects, so this stub can be written to a
 * Parcel but not read back.
 */
public final class ComplianceSettings implements Parcelable {
    public final int callerProductId;
    public final int dataOwnerProductId;
    public final int processingReason;
    public final boolean isUserData;

    public ComplianceSettings(int callerProductId, int dataOwnerProductId, int processingReason, boolean isUserData) {
        this.callerProductId = callerProductId;
        this.dataOwnerProductId = dataOwnerProductId;
        this.processingReason = processingReason;
        this.isUserData = isUserData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(callerProductId);
        parcel.writeInt(dataOwnerProductId);
        parcel.writeInt(processingReason);
        parcel.writeInt(isUserData ? 1 : 0);
    }
}
