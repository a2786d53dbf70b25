/*
 * Stand-in for the per-frame block of an animation: told each new value.
 */
package unnamed;

public interface ValueCallback {
    void onValue(float value);
}
