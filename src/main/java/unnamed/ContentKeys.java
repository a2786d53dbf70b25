/*
 * Names of the content a flow of measurements belongs to.
 */
package unnamed;

public final class ContentKeys {
    public static final ContentKeys LAYOUT = new ContentKeys("layout");

    public final String name;

    private ContentKeys(String name) {
        this.name = name;
    }
}
