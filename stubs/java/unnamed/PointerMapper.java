/*
 * Stand-in for the UI toolkit's PositionCalculator: maps a packed screen position to the local
 * position of the view receiving the events.
 */
package unnamed;

public interface PointerMapper {
    long screenToLocal(long screenPosition);
}
