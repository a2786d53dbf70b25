/*
 * Receives the window-layout snapshots of an ExtensionsApi.
 */
package unnamed;

public interface ResultListener {
    void accept(ExtensionSnapshot snapshot);
}
