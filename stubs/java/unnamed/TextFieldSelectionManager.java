/*
 * Stand-in for the UI toolkit's TextFieldSelectionManager: the field's value, its
 * onValueChange, whether it is editable, the handle state, its undo manager and its clipboard (null
 * when there is none).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class TextFieldSelectionManager {
    public final UndoTracker undoManager;
    public final Function1<? super FieldValue, ?> onValueChange;
    public Object clipboard;
    public FieldValue value;
    public boolean editable;
    public HandleState handleState = HandleState.None;

    public TextFieldSelectionManager(UndoTracker undoManager, Function1<? super FieldValue, ?> onValueChange, FieldValue value,
            boolean editable) {
        this.undoManager = undoManager;
        this.onValueChange = onValueChange;
        this.value = value;
        this.editable = editable;
    }

    /** The field's current value. */
    public FieldValue currentValue() {
        return value;
    }

    /** Whether the field can be edited. */
    public boolean isEditable() {
        return editable;
    }

    /** Sets the handle state. */
    public void setHandleState(HandleState state) {
        handleState = state;
    }

    /** A value of the text with the selection. */
    public static FieldValue createTextFieldValue(AnnotatedString text, long selection) {
        return new FieldValue(text, selection);
    }
}
