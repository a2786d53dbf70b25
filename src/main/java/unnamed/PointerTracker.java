/*
 * Converts Android MotionEvents into PointerData lists wrapped in a PointerEventResult.
 * buildPointerEvent is the entry point: it clears all tracking on cancel or outside events, resets
 * ids when the tool or source changes, and gives each platform pointer id a stable long from
 * nextId. It then builds one PointerData per pointer, or one synthetic pointer for touchpad swipe
 * and pinch gestures. idMap and stylusPointers persist across events and are pruned after each
 * one. pointerDataList is reused and cleared on every call, so a returned result shares its list
 * with the next call.
 */
package unnamed;

import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;

public final class PointerTracker
{
    /**
     * Maps platform pointer id to unique long id; a pointer whose entry was removed gets a fresh
     * id when it reappears.
     */
    public final SparseLongArray idMap;
    public final SparseBooleanArray stylusPointers;
    public final ArrayList pointerDataList;
    public final PointerStateTracker pointerStateTracker;
    /**
     * Starts at 0 and only grows; it is never reset, even when idMap is cleared, so no id is
     * handed out twice by one tracker.
     */
    public long nextId;
    public boolean mouseMode;
    public boolean stylusActive;
    /**
     * Raw screen position packed into a long, used as the single position of gesture-classified
     * events; it is set on a down or a two-pointer pinch down and reused for the moves that
     * follow.
     */
    public PackedPoint pointerOrigin;
    public int lastToolType;
    public int lastSource;
    
    public PointerTracker() {
        this.idMap = new SparseLongArray();
        this.stylusPointers = new SparseBooleanArray();
        this.pointerDataList = new ArrayList();
        this.pointerStateTracker = new PointerStateTracker();
        // No tool type or source is -1, so the first single-pointer event always counts as a
        // change and clears both maps.
        this.lastToolType = -1;
        this.lastSource = -1;
    }
    
    public final void registerPointer(final MotionEvent event) {
        // A pointer already in idMap keeps its id, so repeated downs never renumber it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int actionIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(actionIndex);
                if (this.idMap.indexOfKey(pointerId) < 0) {
                    this.idMap.put(pointerId, this.nextId++);
                    // Flagging a mouse here keeps its id after the up, since removeStalePointers
                    // spares flagged pointers.
                    if (event.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_MOUSE) {
                        this.stylusPointers.put(pointerId, true);
                    }
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_HOVER_ENTER: {
                // Hover events carry a single pointer at index 0.
                final int pointerId = event.getPointerId(0);
                if (this.idMap.indexOfKey(pointerId) < 0) {
                    this.idMap.put(pointerId, this.nextId++);
                    break;
                }
                break;
            }
        }
    }
    
    public final void resetOnToolChange(final MotionEvent motionEvent) {
        // Only single-pointer events can signal a tool change, so multi-touch events never reset
        // ids mid-gesture.
        if (motionEvent.getPointerCount() != 1) {
            return;
        }
        final int toolType = motionEvent.getToolType(0);
        final int source = motionEvent.getSource();
        if (toolType == lastToolType) {
            if (source == lastSource) {
                return;
            }
        }
        this.lastToolType = toolType;
        this.lastSource = source;
        // After the clear every pointer gets a new id, so switching from mouse to finger yields
        // ids not seen with the mouse.
        this.stylusPointers.clear();
        this.idMap.clear();
    }
    
    public final PointerEventResult buildPointerEvent(final MotionEvent motionEvent, final PointerMapper pointerMapper) {
        final int actionMasked = motionEvent.getActionMasked();
        // On cancel or outside all state is dropped and the caller gets null.
        if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_OUTSIDE) {
            this.idMap.clear();
            this.stylusPointers.clear();
            this.mouseMode = false;
            this.stylusActive = false;
            this.pointerOrigin = null;
            return null;
        }
        // The reset must come before registerPointer; in the other order, an id just assigned to a
        // new tool would be wiped at once.
        this.resetOnToolChange(motionEvent);
        this.registerPointer(motionEvent);
        final int hoverAction = (actionMasked == MotionEvent.ACTION_HOVER_ENTER || actionMasked == MotionEvent.ACTION_HOVER_MOVE || actionMasked == MotionEvent.ACTION_HOVER_EXIT) ? 1 : 0;
        final int hoverEvent = actionMasked == MotionEvent.ACTION_SCROLL ? 1 : 0;
        if (hoverAction != 0) {
            final int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
            this.stylusPointers.put(pointerId, true);
        }
        // Index of the pointer going up: the action index for ACTION_POINTER_UP, 0 for ACTION_UP,
        // otherwise -1, which matches no index.
        final int upIndex = (actionMasked != MotionEvent.ACTION_POINTER_UP) ? ((actionMasked != MotionEvent.ACTION_UP) ? -1 : 0) : motionEvent.getActionIndex();
        final ArrayList<PointerData> commonPointerEvent = this.pointerDataList;
        commonPointerEvent.clear();
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int stylusSource = 0;
            // The two-finger swipe and pinch classifications exist only from API 34, hence the
            // version check before reading them.
            if (Build.VERSION.SDK_INT >= 34) {
                final int classification = motionEvent.getClassification();
                if (classification == MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE) {
                    stylusSource = 1;
                }
                else if (motionEvent.getClassification() == MotionEvent.CLASSIFICATION_PINCH) {
                    stylusSource = 1;
                }
            }
            // A down from a mouse or touchpad with no button held sets mouseMode, and so does a
            // gesture-classified down.
            final int mouseSource = (motionEvent.getButtonState() == 0 && (motionEvent.isFromSource(InputDevice.SOURCE_MOUSE) || motionEvent.isFromSource(InputDevice.SOURCE_TOUCHPAD))) ? 1 : 0;
            if (stylusSource != 0 || mouseSource != 0) {
                this.mouseMode = true;
            }
        }
        // For ordinary events each pointer is reported. It counts as down unless the event is a
        // hover, it is the pointer going up, or the event is a scroll with no button held.
        if (Build.VERSION.SDK_INT < 34 || (motionEvent.getClassification() != MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE && motionEvent.getClassification() != MotionEvent.CLASSIFICATION_PINCH)) {
            this.stylusActive = false;
            for (int pointerCount = motionEvent.getPointerCount(), pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
                commonPointerEvent.add(this.buildPointerData(pointerMapper, motionEvent, null, pointerIndex, hoverAction == 0 && pointerIndex != upIndex && (hoverEvent == 0 || motionEvent.getButtonState() != 0)));
            }
        }
        else {
            // A pinch with one pointer yields no result. Every other swipe or pinch event is
            // collapsed into one PointerData at index 0, placed at pointerOrigin.
            if (motionEvent.getClassification() != MotionEvent.CLASSIFICATION_PINCH || motionEvent.getPointerCount() != 1) {
                this.stylusActive = true;
                PackedPoint packedOrigin;
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    final float rawX = motionEvent.getRawX(0);
                    final float rawY = motionEvent.getRawY(0);
                    packedOrigin = new PackedPoint((long)Float.floatToRawIntBits(rawX) << 32 | (Float.floatToRawIntBits(rawY) & 0xFFFFFFFFL));
                }
                else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && motionEvent.getClassification() == MotionEvent.CLASSIFICATION_PINCH && motionEvent.getPointerCount() == 2) {
                    // midpoint of the two pointers
                    final float rawX = motionEvent.getRawX(0);
                    final float sumX = rawX + motionEvent.getRawX(1);
                    final float midX = sumX / 2.0f;
                    final float rawY = motionEvent.getRawY(0);
                    final float sumY = rawY + motionEvent.getRawY(1);
                    final float midY = sumY / 2.0f;
                    // For pointers at raw (100,200) and (300,400), the origin becomes (200,300).
                    packedOrigin = new PackedPoint((long)Float.floatToRawIntBits(midX) << 32 | (Float.floatToRawIntBits(midY) & 0xFFFFFFFFL));
                }
                else {
                    packedOrigin = this.pointerOrigin;
                }
                this.pointerOrigin = packedOrigin;
                // down is false, so gesture-classified pointers are never reported as pressed.
                commonPointerEvent.add(this.buildPointerData(pointerMapper, motionEvent, packedOrigin, 0, false));
            }
            else {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    this.mouseMode = false;
                    this.stylusActive = false;
                    this.pointerOrigin = null;
                }
                this.removeStalePointers(motionEvent);
                return null;
            }
        }
        // ACTION_UP ends the gesture, so the mode flags and origin reset before pruning.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            this.mouseMode = false;
            this.stylusActive = false;
            this.pointerOrigin = null;
        }
        this.removeStalePointers(motionEvent);
        motionEvent.getEventTime();
        return new PointerEventResult(commonPointerEvent, motionEvent, (byte)1);
    }
    
    /**
     * Builds one PointerData for pointerIndex. An unknown platform id is registered here from
     * nextId. A non-null packedPoint replaces the raw screen position at every index.
     */
    public final PointerData buildPointerData(final PointerMapper pointerMapper, final MotionEvent motionEvent, final PackedPoint packedPoint, final int pointerIndex, final boolean down) {
        final int id = motionEvent.getPointerId(pointerIndex);
        final int idIndex = this.idMap.indexOfKey(id);
        final long uniqueId;
        if (idIndex >= 0) {
            uniqueId = this.idMap.valueAt(idIndex);
        }
        else {
            uniqueId = this.nextId;
            this.nextId = 1L + uniqueId;
            this.idMap.put(id, uniqueId);
        }
        final float pressure = motionEvent.getPressure(pointerIndex);
        final float x = motionEvent.getX(pointerIndex);
        final float y = motionEvent.getY(pointerIndex);
        // two floats packed into one long, the first in the high 32 bits
        final long position = (long)Float.floatToRawIntBits(x) << 32 | (Float.floatToRawIntBits(y) & 0xFFFFFFFFL);
        final long rawPosition;
        // Index 0 uses the unindexed getRawX/getRawY; other indexes use the indexed overloads.
        if (pointerIndex == 0) {
            if (packedPoint != null) {
                rawPosition = packedPoint.packedValue;
            }
            else {
                final float rawX = motionEvent.getRawX();
                final float rawY = motionEvent.getRawY();
                rawPosition = (long)Float.floatToRawIntBits(rawX) << 32 | (Float.floatToRawIntBits(rawY) & 0xFFFFFFFFL);
            }
        }
        else {
            if (packedPoint != null) {
                rawPosition = packedPoint.packedValue;
            }
            else {
                final float rawX = motionEvent.getRawX(pointerIndex);
                final float rawY = motionEvent.getRawY(pointerIndex);
                rawPosition = (long)Float.floatToRawIntBits(rawX) << 32 | (Float.floatToRawIntBits(rawY) & 0xFFFFFFFFL);
            }
        }
        // pointerMapper maps the packed screen position to local space, while position keeps the
        // event's own view-relative x and y.
        final long localPosition = pointerMapper.screenToLocal(rawPosition);
        final int pointerType;
        // Finger, stylus, mouse and eraser map to pointer types 1, 3, 2 and 4, and anything else
        // gives 0. A finger from a mouse or touchpad source is reported as type 2, like a mouse,
        // unless mouseMode is set while stylusActive is not.
        switch (motionEvent.getToolType(pointerIndex)) {
            case MotionEvent.TOOL_TYPE_FINGER: {
                if ((!motionEvent.isFromSource(InputDevice.SOURCE_MOUSE) && !motionEvent.isFromSource(InputDevice.SOURCE_TOUCHPAD)) || (this.mouseMode && !this.stylusActive)) {
                    pointerType = 1;
                }
                else {
                    pointerType = 2;
                }
                break;
            }
            case MotionEvent.TOOL_TYPE_STYLUS: {
                pointerType = 3;
                break;
            }
            case MotionEvent.TOOL_TYPE_MOUSE: {
                pointerType = 2;
                break;
            }
            case MotionEvent.TOOL_TYPE_ERASER: {
                pointerType = 4;
                break;
            }
            default: {
                pointerType = 0;
                break;
            }
        }
        final ArrayList<HistoricalSample> list = new ArrayList<HistoricalSample>(motionEvent.getHistorySize());
        for (int i = 0, historySize = motionEvent.getHistorySize(); i < historySize; ++i) {
            final float historicalX = motionEvent.getHistoricalX(pointerIndex, i);
            final float historicalY = motionEvent.getHistoricalY(pointerIndex, i);
            // only samples with finite coordinates are kept
            if ((Float.floatToRawIntBits(historicalX) & Integer.MAX_VALUE) < 2139095040 && (Float.floatToRawIntBits(historicalY) & Integer.MAX_VALUE) < 2139095040) {
                final long historicalPosition = (long)Float.floatToRawIntBits(historicalX) << 32 | (Float.floatToRawIntBits(historicalY) & 0xFFFFFFFFL);
                final long historicalEventTime = motionEvent.getHistoricalEventTime(i);
                final float historicalAxisValue = motionEvent.getHistoricalAxisValue(MotionEvent.AXIS_GESTURE_PINCH_SCALE_FACTOR, pointerIndex, i);
                // A missing or non-positive scale factor becomes 1, the neutral factor.
                final float historicalScale = historicalAxisValue > 0.0f ? historicalAxisValue : 1.0f;
                long historicalPan;
                // The gesture scroll distances are read only for two-finger swipes; other events
                // pack a pan of 0.
                if (motionEvent.getClassification() == MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE) {
                    final float historicalAxisValue2 = motionEvent.getHistoricalAxisValue(MotionEvent.AXIS_GESTURE_SCROLL_X_DISTANCE, pointerIndex, i);
                    final float historicalAxisValue3 = motionEvent.getHistoricalAxisValue(MotionEvent.AXIS_GESTURE_SCROLL_Y_DISTANCE, pointerIndex, i);
                    historicalPan = ((long)Float.floatToRawIntBits(historicalAxisValue2) << 32 | (Float.floatToRawIntBits(historicalAxisValue3) & 0xFFFFFFFFL));
                }
                else {
                    historicalPan = 0L;
                }
                list.add(new HistoricalSample(historicalEventTime, historicalPosition, historicalScale, historicalPan, historicalPosition));
            }
        }
        final long scrollDelta;
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            final float dx = motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
            // The vertical value is negated, and adding 0.0f turns -0.0 into +0.0, so a zero
            // vertical scroll packs to zero bits instead of the sign bit.
            final float dy = -motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) + 0.0f;
            scrollDelta = (long)Float.floatToRawIntBits(dx) << 32 | (Float.floatToRawIntBits(dy) & 0xFFFFFFFFL);
        }
        else {
            scrollDelta = 0L;
        }
        float scale = 1.0f;
        // Only a pinch reads the current scale factor, and a non-positive value leaves scale at 1.
        if (motionEvent.getClassification() == MotionEvent.CLASSIFICATION_PINCH) {
            final float axisValue = motionEvent.getAxisValue(MotionEvent.AXIS_GESTURE_PINCH_SCALE_FACTOR, pointerIndex);
            if (axisValue > 0.0f) {
                scale = axisValue;
            }
        }
        long pan = 0L;
        if (motionEvent.getClassification() == MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE) {
            final float axisValue1 = motionEvent.getAxisValue(MotionEvent.AXIS_GESTURE_SCROLL_X_DISTANCE, pointerIndex);
            final float axisValue2 = motionEvent.getAxisValue(MotionEvent.AXIS_GESTURE_SCROLL_Y_DISTANCE, pointerIndex);
            pan = ((long)Float.floatToRawIntBits(axisValue1) << 32 | (Float.floatToRawIntBits(axisValue2) & 0xFFFFFFFFL));
        }
        // Pointers never flagged default to false.
        final boolean stylusPointer = this.stylusPointers.get(motionEvent.getPointerId(pointerIndex), false);
        return new PointerData(uniqueId, motionEvent.getEventTime(), rawPosition, localPosition, down, pressure, pointerType, stylusPointer, list, scrollDelta, scale, pan, position);
    }
    
    /**
     * On ACTION_UP or ACTION_POINTER_UP the lifted pointer's id is forgotten unless it is flagged
     * in stylusPointers. Flagged entries survive the up, so a mouse or hovering pointer keeps its
     * id.
     */
    public final void removeStalePointers(final MotionEvent motionEvent) {
        final int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            final int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
            if (!this.stylusPointers.get(pointerId, false)) {
                this.idMap.delete(pointerId);
                this.stylusPointers.delete(pointerId);
            }
        }
        // The full scan runs only when idMap holds more ids than the event has pointers, for
        // example 3 ids for 2 pointers.
        if (this.idMap.size() <= motionEvent.getPointerCount()) {
            return;
        }
        // drop ids whose pointers are no longer part of the event
        for (int index = this.idMap.size() - 1; -1 < index; --index) {
            final int keyAt = this.idMap.keyAt(index);
            boolean found = false;
            for (int j = 0, pointerCount = motionEvent.getPointerCount(); j < pointerCount; ++j) {
                if (motionEvent.getPointerId(j) == keyAt) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Walking from the end lets removeAt shift only entries already visited, so no
                // index still to check is skipped.
                this.idMap.removeAt(index);
                this.stylusPointers.delete(keyAt);
            }
        }
    }
}
