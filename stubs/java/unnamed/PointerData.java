/*
 * Stand-in for the UI toolkit's PointerInputEventData: one pointer of an input event (positions,
 * scroll delta and pan are packed floats).
 */
package unnamed;

import java.util.List;

/**
 * Equality here is by reference, unlike the toolkit's PointerInputEventData, a data class whose
 * equals and hashCode compare every field.
 */
public final class PointerData {
    public final long id;
    public final long uptime;
    public final long positionOnScreen;
    public final long position;
    public final boolean down;
    public final float pressure;
    public final int type;
    public final boolean activeHover;
    public final List<HistoricalSample> historical;
    public final long scrollDelta;
    public final float scaleFactor;
    public final long panOffset;
    public final long originalEventPosition;

    public PointerData(long id, long uptime, long positionOnScreen, long position, boolean down, float pressure, int type,
            boolean activeHover, List<HistoricalSample> historical, long scrollDelta, float scaleFactor, long panOffset,
            long originalEventPosition) {
        this.id = id;
        this.uptime = uptime;
        this.positionOnScreen = positionOnScreen;
        this.position = position;
        this.down = down;
        this.pressure = pressure;
        this.type = type;
        this.activeHover = activeHover;
        this.historical = historical;
        this.scrollDelta = scrollDelta;
        this.scaleFactor = scaleFactor;
        this.panOffset = panOffset;
        this.originalEventPosition = originalEventPosition;
    }
}
