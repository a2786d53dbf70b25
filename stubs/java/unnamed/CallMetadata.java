/*
 * Stand-in for Play services' API call metadata: the compliance settings sent with a call.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class CallMetadata implements Parcelable {
    public final ComplianceSettings settings;

    public CallMetadata(ComplianceSettings settings) {
        this.settings = settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelCodec.writeTyped(parcel, settings);
    }
}
