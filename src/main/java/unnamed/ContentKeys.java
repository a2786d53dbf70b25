/*
 * Names of the content a flow of measurements belongs to.
 */
package unnamed;

public final class ContentKeys {
    public static final ContentKeys LAYOUT = new ContentKeys("layout");
    /** The content alignment of a surface's Box (top start). */
    public static final BoxAlignment ALIGNMENT = new BoxAlignment() {
        @Override
        public String toString() {
            return "TopStart";
        }
    };
    public static final Setter SET_MODIFIER = new Setter("measurePolicy");
    public static final Setter SET_DENSITY = new Setter("compositionLocalMap");
    public static final Setter SET_CONTENT = new Setter("compositeKeyHash");
    public static final Setter SET_STATE = new Setter("modifier");

    public final String name;

    private ContentKeys(String name) {
        this.name = name;
    }
}
