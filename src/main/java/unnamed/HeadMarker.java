/*
 * Marker subclass whose only own behavior is printing itself as <Head>.
 */
package unnamed;

public final class HeadMarker extends BaseMarker {
    @Override
    public final String toString() {
        return "<Head>";
    }
}
