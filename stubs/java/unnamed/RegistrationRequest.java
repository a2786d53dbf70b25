/*
 * Stand-in for Play services' identity-credential RegistrationRequest: its parameters, parcelled as a bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class RegistrationRequest implements Parcelable {
    public final Bundle data;

    public RegistrationRequest(Bundle data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBundle(data);
    }
}
