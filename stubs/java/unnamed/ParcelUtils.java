/*
 * Stand-in for Play services' parcel helpers; reading loaded makes sure the class is initialised.
 */
package unnamed;

public final class ParcelUtils {
    public static boolean loaded = true;

    private ParcelUtils() {
    }
}
