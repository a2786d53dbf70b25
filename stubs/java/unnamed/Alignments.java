/*
 * Stand-in for the alignments a checked icon chooses between: DEFAULT (centre) and ALTERNATE.
 */
package unnamed;

public final class Alignments {
    public static final BoxAlignment DEFAULT = new BoxAlignment() {
        @Override
        public String toString() {
            return "Center";
        }
    };
    public static final BoxAlignment ALTERNATE = new BoxAlignment() {
        @Override
        public String toString() {
            return "Alternate";
        }
    };

    private Alignments() {
    }
}
