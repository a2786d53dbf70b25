/*
 * Stand-in for Google Play services' presence on the device: GoogleApiAvailability answers from
 * CredentialDevice, installed and current while it answers, missing while it refuses.
 */
package dev.exact.app;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return CredentialDevice.answering() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
