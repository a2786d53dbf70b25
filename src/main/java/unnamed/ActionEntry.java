/*
 * Holds a selectable action's start offset, count, attribute map and select callback for an
 * ActionSource, and run reports a layout target to its dismiss callback. run takes that target
 * from the node's owner. It uses the owner's delegate when scrolling is possible and a delegate
 * exists, and the owner's own target otherwise.
 */
package unnamed;

import java.util.Map;

public final class ActionEntry implements ActionSource {
    @Override
    public final Map getAttributes() {
        return this.attributes;
    }

    @Override
    public final void run() {
        LayoutNodeEntity layoutNodeEntity = this.config.node;
        // Scrollability is read on every run, so the chosen target can change between calls; a
        // null delegate falls back to the owner's own target.
        boolean bl = this.scroller.isScrollable();
        ResultCallback function1 = this.onDismiss;
        if (bl) {
            OwnerNode delegate = layoutNodeEntity.layoutState.owner.delegate;
            if (delegate != null) {
                function1.invoke(delegate.target);
                return;
            }
        }
        function1.invoke(layoutNodeEntity.layoutState.owner.target);
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final ResultCallback getOnSelect() {
        return this.onSelect;
    }

    @Override
    public final int getStartOffset() {
        return this.startOffset;
    }

    public ActionEntry(int startOffset, int count, Map attributes, ResultCallback onSelect, Scroller scroller, ActionConfig config, ResultCallback onDismiss) {
        this.startOffset = startOffset;
        this.count = count;
        this.attributes = attributes;
        this.onSelect = onSelect;
        this.scroller = scroller;
        this.config = config;
        this.onDismiss = onDismiss;
    }

    public final Map attributes;
    public final ActionConfig config;
    public final int count;
    public final ResultCallback onDismiss;
    public final ResultCallback onSelect;
    public final Scroller scroller;
    public final int startOffset;
}
