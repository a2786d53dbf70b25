/*
 * Stand-in for the default content colour a surface provides.
 */
package unnamed;

public final class ContentColors {
    public static final ContentColor DEFAULT = new ContentColor() {
    };

    private ContentColors() {
    }
}
