/*
 * Stand-in (obfuscated name) for the UI toolkit's TextFieldSelectionManager: l is the field's value,
 * c its onValueChange, h whether it is editable, r sets the handle state, a is its undo manager and g
 * its clipboard (null when there is none).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class w32 {
    public final UndoTracker a;
    public final Function1<? super FieldValue, ?> c;
    public Object g;
    public FieldValue value;
    public boolean editable;
    public fk0 handleState = fk0.None;

    public w32(UndoTracker undoManager, Function1<? super FieldValue, ?> onValueChange, FieldValue value,
            boolean editable) {
        this.a = undoManager;
        this.c = onValueChange;
        this.value = value;
        this.editable = editable;
    }

    /** The field's current value. */
    public FieldValue l() {
        return value;
    }

    /** Whether the field can be edited. */
    public boolean h() {
        return editable;
    }

    /** Sets the handle state. */
    public void r(fk0 state) {
        handleState = state;
    }

    /** createTextFieldValue: a value of the text with the selection. */
    public static FieldValue b(ub text, long selection) {
        return new FieldValue(text, selection);
    }
}
