/*
 * Stand-in for androidx.core's CallbackWithHandler as a font-request reply target.
 */
package unnamed;

public interface MultiCallback {
    void onResult(RequestResult result);
}
