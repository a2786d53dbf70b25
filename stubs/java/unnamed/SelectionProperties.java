/*
 * Stand-in for the text selection's semantics key of handle information.
 */
package unnamed;

public final class SelectionProperties {
    public static final String HANDLE_INFO = "SelectionHandleInfo";

    private SelectionProperties() {
    }
}
