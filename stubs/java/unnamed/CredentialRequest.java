/*
 * Stand-in for Play services' identity-credential CredentialRequest: its parameters, parcelled as a bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CredentialRequest implements Parcelable {
    public final Bundle data;

    public CredentialRequest(Bundle data) {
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
