/*
 * Stand-in for the UI toolkit's updateChangedFlags: when a restart lambda passes its changed flags
 * on, each parameter's "same" / "static" knowledge becomes "uncertain" unless it is also "static",
 * and the force bit stays.
 */
package unnamed;

public final class FontFileReader {
    /** The low bit of each three-bit parameter group (after the force bit). */
    private static final int CHANGED_LOW_BITS = 0x12492492;
    private static final int CHANGED_HIGH_BITS = CHANGED_LOW_BITS << 1;
    private static final int CHANGED_MASK = ~(CHANGED_LOW_BITS | CHANGED_HIGH_BITS);

    private FontFileReader() {
    }

    public static int changedFlags(int flags) {
        int lowBits = flags & CHANGED_LOW_BITS;
        int highBits = flags & CHANGED_HIGH_BITS;
        return (flags & CHANGED_MASK) | (lowBits | (highBits >> 1)) | ((lowBits << 1) & highBits);
    }

    /** The same as changedFlags, under the name restart lambdas call it by. */
    public static int updateChangedFlags(int flags) {
        return changedFlags(flags);
    }

    /**
     * Removes the editor's current group: its nodes leave the applier from nodeIndex on and its
     * slot list is emptied; the cursor stays on it.
     */
    public static void removeGroup(SlotEditor editor, NodeApplier applier, int nodeIndex) {
        if (editor.currentGroup < editor.groups.size()) {
            java.util.List<Object> nodes = editor.groups.get(editor.currentGroup);
            if (!nodes.isEmpty()) {
                applier.remove(nodeIndex, nodes.size());
                nodes.clear();
            }
        }
    }

    /**
     * A slot layout: the slots (title, headline, content) run in order into the composer, the two
     * callbacks are kept on the layout node emitted first.
     */
    public static void layout(ComposableSlot title, ComposableSlot headline, ComposeState state, ErrorCallback modeToggle,
            ErrorCallback actions, SlotStyle style, long color, ComposableSlot content, ComposerScope composer, int changed) {
        composer.emit(new Object[] {state, modeToggle, actions, style, color});
        title.invoke(style, composer, changed);
        headline.invoke(style, composer, changed);
        content.invoke(style, composer, changed);
    }

    /** toPath: the target path becomes the path of the nodes, applied in order. */
    public static void toPath(java.util.List nodes, PathHandle target) {
        target.reset();
        for (Object node : nodes) {
            ((PathOp) node).applyTo(target.path);
        }
    }
}
