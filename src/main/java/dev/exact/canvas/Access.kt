/*
 * Mirrors a tree of nodes that the host pushes as a flat integer array into Android's
 * accessibility framework, and relays the screen reader's actions back to the host through
 * Exact.accessAct. Told decodes each push, and told() turns it into an id-keyed node map with
 * child lists and a top level. It then re-binds the real widgets that stand in for field and media
 * nodes and raises the content, selection, scroll and live-region events the push asks for. The
 * provider builds AccessibilityNodeInfo objects on demand from that map, so every query sees the
 * latest push. Hover, reader focus and reader drags are kept as node ids, and ax() exports the
 * same tree as JSON elements.
 */
package dev.exact.canvas

import android.content.ClipData
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.system.Os
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONObject

/// This owns everything that talks to the OS screen reader, it keeps a set of
///  thin shells for the host's nodes and relays the reader's actions on them
///  back through Exact
class Access(
    private val host: View,
) {
    /// The live shells of the host's nodes
    private var nodes: Map<Int, Node> = emptyMap()

    /**
     * The system accessibility service; send() returns early while it reports disabled, so most
     * outgoing work stops then.
     */
    private val manager = host.context.getSystemService(AccessibilityManager::class.java)

    /**
     * Scratch rectangle and location pair shared by node() and element(); each call overwrites
     * them, so values read from them hold only until the next such call.
     */
    private val box = Rect()
    private val at = IntArray(2)
    /**
     * Diagnostic logging through say(), performAction and send() runs only when the process
     * environment sets EXACT_LOG_ACCESS to "1"; the variable is read once, at construction.
     */
    private val log = Os.getenv("EXACT_LOG_ACCESS") == "1"

    /// The top level of the host's node tree
    private var top: List<Int> = emptyList()
    /**
     * Resolves a field node's view number to its text widget; while this is null, field nodes have
     * no widget and are left out of the tree.
     */
    internal var fields: Fields? = null
    /**
     * The pane number last applied to the host's pane title, compared on each surface-0 push so
     * the title is reassigned only when pane or title changes.
     */
    private var pane = 0
    /**
     * Node under the finger during touch exploration, or NONE; told() resets it when a push no
     * longer holds that id.
     */
    private var hovered = NONE
    /**
     * Node holding reader focus, or NONE; node() offers the focus or clear-focus action according
     * to it, and told() drops it when the node disappears.
     */
    private var focused = NONE
    /**
     * Node being dragged by the reader, or NONE; set by drag() and cleared by heard() once the
     * host stops offering drag cancel.
     */
    private var dragging = NONE
    /**
     * True from a successful drag() until a touch or a refused cancel; while true, and while the
     * host itself offers cancel, the dragged node offers drag cancel too.
     */
    private var cancellable = false

    /**
     * Extra real views appended as children of the host node after the top-level nodes, asked for
     * again on every whole() call.
     */
    var others: () -> List<View> = { emptyList() }
    /**
     * Maps a media node's view number to the real widget that controls it, or null; real() calls
     * it on every lookup.
     */
    var controller: (Int) -> View? = { null }
    /**
     * FieldText widgets that currently hold a Stand, kept so stand() can clear the Stand of those
     * no longer backed by a field node.
     */
    private var placed = ArrayList<FieldText>()
    /**
     * The current Stand of each media widget; the delegate installed by real() reads it on every
     * call, so replacing the entry rebinds the widget without a new delegate.
     */
    private val standing = HashMap<View, Stand>()

    // The last custom action id handed out, counting down through negative ids
    private var lastAction = 0

    /**
     * Hands the reader virtual nodes for everything that is not a real widget; HOST means the host
     * view itself and every other id is a Node id from the latest push.
     */
    val provider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualId: Int): AccessibilityNodeInfo? {
            if (virtualId == HOST) {
                return whole()
            }
            // Nodes backed by a real widget yield null, since that widget is attached as a real
            // child and answers for itself; real() may install a media delegate as a side effect
            // of this check.
            return nodes[virtualId]?.takeIf { real(it) == null }?.let { node(it) }
        }

        override fun findFocus(focus: Int): AccessibilityNodeInfo? {
            // Only reader focus is tracked here; any other kind of focus query gets null.
            if (focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY && focused != NONE) {
                return createAccessibilityNodeInfo(focused)
            }
            return null
        }

        override fun performAction(virtualId: Int, action: Int, args: Bundle?): Boolean {
            if (virtualId == HOST) {
                return host.performAccessibilityAction(action, args)
            }
            val node = nodes[virtualId] ?: return false
            // The action dispatched to unfocus below is kept out of the log; every other action is
            // logged with the node's description from named().
            if (log && action != AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                val verb = when (action) {
                    AccessibilityNodeInfo.ACTION_CLICK -> "click"
                    AccessibilityNodeInfo.ACTION_LONG_CLICK -> "long click"
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> "focus"
                    else -> "action $action"
                }
                val subject = named(virtualId)
                say("$verb $subject")
            }
            // Each standard action is honored only when the node's flags offer it, so a node
            // without CLICK refuses click and one without FORWARD refuses scroll forward; refusals
            // return false. Expand and collapse are relayed as a plain PRESS: a node with
            // EXPANDABLE and CLICK but not EXPANDED accepts expand and refuses collapse.
            return when (action) {
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> unfocus(virtualId)
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> focus(virtualId)
                AccessibilityNodeInfo.ACTION_CLICK -> node.has(CLICK) && Exact.accessAct(virtualId, PRESS, 0f)
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> node.has(LONG_CLICK) && Exact.accessAct(virtualId, HOLD, 0f)
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, android.R.id.accessibilityActionScrollDown, android.R.id.accessibilityActionScrollRight -> node.has(
                    FORWARD
                ) && Exact.accessAct(virtualId, ON, 0f)
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, android.R.id.accessibilityActionScrollUp, android.R.id.accessibilityActionScrollLeft -> node.has(
                    BACKWARD
                ) && Exact.accessAct(virtualId, BACK, 0f)
                AccessibilityNodeInfo.ACTION_EXPAND -> node.has(EXPANDABLE) && !node.has(EXPANDED) && node.has(
                    CLICK
                ) && Exact.accessAct(virtualId, PRESS, 0f)
                AccessibilityNodeInfo.ACTION_COLLAPSE -> node.has(EXPANDED) && node.has(CLICK) && Exact.accessAct(
                    virtualId, PRESS, 0f
                )
                android.R.id.accessibilityActionSetProgress -> {
                    // The progress argument is optional in the bundle; without it the action fails
                    // instead of setting a value.
                    val value =
                        args?.takeIf { it.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) }
                            ?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                    value != null && node.has(SETTABLE) && Exact.accessAct(virtualId, SET, value)
                }
                // A new reader drag is refused while the host, when it is a Root, already reports
                // a drag; drags(node) also requires API 32 or later.
                android.R.id.accessibilityActionDragStart -> drags(node) && (host as? Root)?.dragging != true && Exact.accessAct(
                    virtualId, DRAG_START, 0f
                )
                // Cancel is accepted only for the node being dragged and only while cancellable
                // holds.
                android.R.id.accessibilityActionDragCancel -> virtualId == dragging && cancellable && cancel(
                    virtualId
                )
                else -> node.performCustom(action)
            }
        }
    }

    /// Ties a real widget to the node it stands in for;
    /// [parent] is the virtual parent id, or 0 when the widget hangs directly under the host
    class Stand(val host: View, val node: Node, val parent: Int) {
        /**
         * Parents the widget's info to the host, or to the node's virtual parent when it has one,
         * adds the node's custom actions, and exposes a non-empty name as hint text.
         */
        fun place(info: AccessibilityNodeInfo) {
            if (parent == 0) {
                info.setParent(host)
            } else {
                info.setParent(host, parent)
            }
            for (action in node.actions) {
                info.addAction(action)
            }
            if (node.name.isNotEmpty()) {
                info.hintText = node.name
            }
        }

        /**
         * The media delegate in real() calls this after the widget's own initialization, so the
         * parent, actions and content description set here overlay what the widget reported.
         */
        fun media(info: AccessibilityNodeInfo) {
            if (parent == 0) {
                info.setParent(host)
            } else {
                info.setParent(host, parent)
            }
            for (action in node.actions) {
                info.addAction(action)
            }
            if (node.name.isNotEmpty()) {
                info.contentDescription = node.name
            }
        }
    }

    /**
     * A hover change sends a leave event for the old node before an enter event for the new one;
     * staying on the same node sends nothing. Example: hovered 5, the finger reaches 9, so 5 gets
     * the leave, 9 the enter, and hovered becomes 9.
     */
    private fun explore(hove: Int) {
        val app = this@Access
        if (hove != app.hovered) {
            val left = app.hovered
            app.hovered = hove
            if (left != NONE) {
                app.send(left, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
            }
            if (hove != NONE) {
                app.send(hove, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
            }
        }
    }

    /**
     * Only the node holding reader focus can lose it; any other id returns false, so the action
     * counts as not performed.
     */
    private fun unfocus(id: Int): Boolean {
        val app = this@Access
        if (app.focused != id) {
            return false
        }
        app.focused = NONE
        app.send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
        return true
    }

    /**
     * Focusing the node that already has focus returns false; otherwise the previous holder gets
     * its cleared event before the new holder gets its focused event.
     */
    private fun focus(id: Int): Boolean {
        val app = this@Access
        if (app.focused == id) {
            return false
        }
        val lost = app.focused
        app.focused = id
        if (lost != NONE) {
            app.send(lost, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
        }
        app.send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        return true
    }

    /// The place of this one in the collection it is in
    private fun item(
        row: Int,
        column: Int,
        selected: Boolean,
        rowSpan: Int = 1,
        columnSpan: Int = 1,
        heading: Boolean = false,
    ): AccessibilityNodeInfo.CollectionItemInfo {
        // The platform constructor takes row index, row span, column index, column span, heading
        // and selected in that order, so the arguments are reordered from this method's
        // parameters.
        return AccessibilityNodeInfo.CollectionItemInfo(
            row,
            rowSpan,
            column,
            columnSpan,
            heading,
            selected
        )
    }

    /**
     * Builds the one-line description used only in log output: class from kind(), quoted name, any
     * value and state words. Example: a CHECKBOX named "Sound" with CHECKABLE, CHECKED and CLICK
     * reads CheckBox "Sound" [checked, click].
     */
    private fun named(id: Int): String {
        val node = nodes[id] ?: return "node $id (gone)"
        val state = buildList {
            if (node.role == HEADING) {
                add("heading")
            }
            if (node.role == LINK) {
                add("link")
            }
            if (node.role == TAB) {
                add("tab ${node.at} of ${node.of}")
            }
            if (node.has(CHECKABLE)) {
                add(if (node.has(CHECKED)) "checked" else "not checked")
            }
            if (node.has(SELECTED)) {
                add("selected")
            }
            if (node.has(DISABLED)) {
                add("disabled")
            }
            if (node.has(EXPANDABLE)) {
                add(if (node.has(EXPANDED)) "expanded" else "collapsed")
            }
            if (node.has(RANGE)) {
                add("${node.now} in ${node.min}..${node.max}")
            }
            if (node.has(CLICK)) {
                add("click")
            }
            if (node.has(LONG_CLICK)) {
                add("long click")
            }
            if (node.has(FORWARD)) {
                add("forward")
            }
            if (node.has(BACKWARD)) {
                add("backward")
            }
        }
        val read = kind(node).substringAfterLast('.')
        return buildString {
            append(read)
            append(" ")
            append("\"")
            append(
                node.name.ifEmpty {
                    when (node.role) {
                        UP -> up(host.context)
                        else -> ""
                    }
                }
            )
            append("\"")
            if (node.value.isNotEmpty()) {
                append(" value \"${node.value}\"")
            }
            if (state.isNotEmpty()) {
                append(" [${state.joinToString(", ")}]")
            }
        }
    }

    /**
     * Returns the deepest qualifying node under the point, so a named label inside a clickable row
     * wins over the row. A node qualifies with a name, CLICK, RANGE, FOCUSABLE or the UP role;
     * plain unnamed containers let the search pass through to lower siblings.
     */
    private fun findAt(gridX: Int, gridY: Int, visit: List<Int>): Int {
        for (index in visit.indices.reversed()) {
            // Walk from the back so the topmost sibling is found first
            val node = nodes[visit[index]] ?: continue
            if (!inside(gridX, gridY, node)) {
                continue
            }
            // Siblings below the widget are not searched; an enclosing node that qualifies can
            // still take the point, because its caller treats NONE as no inner match.
            if (real(node) != null) {
                // A real widget answers hovers inside itself
                return NONE
            }
            val inner = findAt(gridX, gridY, node.children)
            if (inner != NONE) {
                return inner
            }
            if (node.name.isNotEmpty() || node.has(CLICK) || node.role == UP || node.has(RANGE) || node.has(
                    FOCUSABLE
                )
            ) {
                return node.id
            }
        }
        return NONE
    }

    /**
     * Edges are half-open: a node at x 10 with w 20 covers 10 through 29, so two nodes that touch
     * never both claim a point. Coordinates are host-relative pixels, as hover() passes the
     * event's x and y.
     */
    private fun inside(gridX: Int, gridY: Int, node: Node): Boolean {
        return gridX >= node.x && gridX < node.x + node.w && gridY >= node.y && gridY < node.y + node.h
    }

    /**
     * Real widgets join as real children and other nodes as virtual children of the host; a field
     * node whose widget is not found is left out, since it has no virtual form.
     */
    private fun under(node: AccessibilityNodeInfo, ids: List<Int>) {
        for (id in ids) {
            val found = nodes[id] ?: continue
            val widget = real(found)
            if (widget != null) {
                node.addChild(widget)
            } else if (found.role != FIELD) {
                // Virtual child of the host
                node.addChild(host, id)
            }
        }
    }

    /**
     * Starts from the host's own default info, then adds the top-level nodes and the views from
     * others() as its children.
     */
    private fun whole(): AccessibilityNodeInfo {
        val app = this@Access
        val node = AccessibilityNodeInfo(app.host)
        app.host.onInitializeAccessibilityNodeInfo(node)
        app.under(node, app.top)
        for (plain in app.others()) {
            node.addChild(plain)
        }
        return node
    }

    /**
     * Asks the host to cancel; when the host refuses, the drag stops being cancellable and the
     * node gets a change event so the reader re-reads its actions.
     */
    private fun cancel(id: Int): Boolean {
        val app = this@Access
        if (app.host.performAccessibilityAction(
                android.R.id.accessibilityActionDragCancel,
                null
            )
        ) {
            return true
        }
        app.cancellable = false
        app.changed(id, 0)
        return false
    }

    /**
     * Builds a fresh info for the host only to see whether the host currently offers drag cancel;
     * node() and heard() follow the host's drag state through this.
     */
    private fun cancels(): Boolean {
        val app = this@Access
        val root = AccessibilityNodeInfo(app.host)
        app.host.onInitializeAccessibilityNodeInfo(root)
        val acts = root.actionList
        return acts.isNotEmpty() && acts.any { it.id == android.R.id.accessibilityActionDragCancel }
    }

    private fun collection(rows: Int, columns: Int, selection: Int) =
        AccessibilityNodeInfo.CollectionInfo(rows, columns, false, selection)

    /**
     * Content-changed event for one node, or for the host when given HOST; types is the
     * change-type mask, and the drag paths pass 0 when only the node's offered actions changed.
     */
    private fun changed(id: Int, types: Int): Boolean {
        return send(id, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            it.contentChangeTypes = types
        }
    }

    /**
     * FIELD nodes map to their text widget, MEDIA nodes to the controller's widget. The first
     * lookup of a media widget installs a delegate that overlays the node's parent, actions and
     * name on the widget's info, and later lookups only replace its Stand.
     */
    private fun real(node: Node): View? = when (node.role) {
        FIELD -> fields?.text(node.view)
        MEDIA -> controller(node.view)?.also { view ->
            val stand = stood(node)
            val lost = standing[view]
            standing[view] = stand
            if (lost == null) {
                view.accessibilityDelegate = object : View.AccessibilityDelegate() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfo,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        standing[host]?.media(info)
                    }

                    override fun performAccessibilityAction(
                        host: View,
                        action: Int,
                        args: Bundle?,
                    ): Boolean {
                        val act = standing[host]
                        // The node's custom actions are tried before the widget's own handling, so
                        // a custom id is consumed here when it matches.
                        if (act?.node?.performCustom(action) == true) {
                            return true
                        }
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true
                        }
                        return false
                    }
                }
            }
        }
        else -> null
    }

    // A Stand whose node's parent is missing from the map hangs under the host, as in node()
    private fun stood(node: Node): Stand = Stand(host, node, if (nodes.containsKey(node.parent)) node.parent else 0)

    /**
     * Runs after each change of the node map: gives every field widget a Stand for its current
     * node and clears the Stand of field widgets that lost theirs. Media widgets no longer backing
     * any media node lose their entry and delegate; the real() calls here install delegates for
     * new media widgets.
     */
    private fun stand() {
        val app = this@Access
        val now = app.nodes.values.filter { it.role == FIELD }.mapNotNull {
            app.fields?.text(it.view)?.also { field ->
                field.stand = app.stood(it)
            }
        }
        for (lost in app.placed) {
            if (lost !in now) {
                lost.stand = null
            }
        }
        app.placed = ArrayList(now)
        val forms = app.nodes.values.filter { it.role == MEDIA }.mapNotNull { app.real(it) }.toSet()
        for (media in app.standing.keys.toList()) {
            if (media !in forms) {
                app.standing.remove(media)
                media.accessibilityDelegate = null
            }
        }
    }

    /**
     * Writes to logcat under the tag "exact", only while logging is on.
     */
    private fun say(note: String) {
        if (log) {
            Log.i("exact", "access: $note")
        }
    }

    /**
     * Sends one event for a node or for the host, returning false when the service is off, the
     * host has no parent to route through, or the node is gone. Virtual nodes get source, package,
     * class, enabled, checked and name here, and fill runs last so it can change any of these.
     */
    private fun send(
        id: Int,
        type: Int,
        fill: ((AccessibilityEvent) -> Unit)? = null,
    ): Boolean {
        val app = this@Access
        if (!app.manager.isEnabled) {
            return false
        }
        val parent = app.host.parent ?: return false
        val note = AccessibilityEvent(type)
        if (id == HOST) {
            app.host.onInitializeAccessibilityEvent(note)
        } else {
            val node = app.nodes[id] ?: return false
            note.setSource(app.host, id)
            note.packageName = app.host.context.packageName
            note.setClassName(kind(node))
            note.isEnabled = node.has(DISABLED).not()
            note.isChecked = node.has(CHECKED)
            if (node.name.isNotEmpty()) {
                note.text.add(node.name)
            }
        }
        if (fill != null) {
            fill(note)
        }
        // The focus events sent by focus() and unfocus() are not logged, matching the unlogged
        // action in performAction.
        if (app.log && type != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && type != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            app.say(
                "event ${
                    AccessibilityEvent.eventTypeToString(
                        type
                    )
                }${if (note.contentChangeTypes != 0) " change ${note.contentChangeTypes}" else ""} from ${if (id == HOST) "the view" else app.named(id)}"
            )
        }
        // The event goes up through the host's parent, with the host as the child that sends it.
        return parent.requestSendAccessibilityEvent(app.host, note)
    }

    /**
     * Builds the reader's view of one virtual node from its role and flags; called on every query,
     * so it reflects the latest push and the current focus and drag state.
     */
    private fun node(node: Node): AccessibilityNodeInfo {
        val app = this@Access
        val info = AccessibilityNodeInfo(app.host, node.id)
        info.packageName = app.host.context.packageName
        info.setClassName(kind(node))
        // A node whose parent id is missing from the map hangs directly under the host, matching
        // told(), which puts such nodes at the top level.
        if (node.parent == 0 || !app.nodes.containsKey(node.parent)) {
            info.setParent(app.host)
        } else {
            info.setParent(app.host, node.parent)
        }
        // Node x, y, w and h are offsets from the host's corner; a host at screen (0, 210) and a
        // node at x 16, y 40, w 100, h 48 give screen bounds (16, 250, 116, 298).
        app.host.getLocationOnScreen(app.at)
        app.box.set(
            app.at[0] + node.x,
            app.at[1] + node.y,
            app.at[0] + node.x + node.w,
            app.at[1] + node.y + node.h
        )
        info.setBoundsInScreen(app.box)
        // Window bounds are set only on API 34 and later, using the host's position in its window
        // in place of the screen position.
        if (Build.VERSION.SDK_INT >= 34) {
            app.host.getLocationInWindow(app.at)
            app.box.set(
                app.at[0] + node.x,
                app.at[1] + node.y,
                app.at[0] + node.x + node.w,
                app.at[1] + node.y + node.h
            )
            info.setBoundsInWindow(app.box)
        }
        info.setVisibleToUser(true)
        info.isImportantForAccessibility = true
        info.isEnabled = !node.has(DISABLED)
        if (node.has(FOCUSABLE)) {
            info.isFocusable = true
        }
        info.isAccessibilityFocused = app.focused == node.id
        // Exactly one of the two focus actions is offered, chosen by the current reader focus,
        // which matches what focus() and unfocus() accept.
        info.addAction(if (info.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
        // The name goes to a different field per role: edits carry value as text and name as hint,
        // container and graphic roles use content description, and every other role has its name
        // as text.
        when (node.role) {
            UP -> {
                info.contentDescription = node.name.ifEmpty { up(app.host.context) }
            }
            EDIT -> {
                info.text = node.value
                info.hintText = node.name
                info.isEditable = true
            }
            GROUP, SLIDER, IMAGE, TABLIST, DROPDOWN, SPIN_BUTTON, MEDIA, SCROLLER, PROGRESS -> {
                if (node.name.isNotEmpty()) {
                    info.contentDescription = node.name
                }
            }
            else -> {
                info.text = node.name
            }
        }
        // A spin button with a range but no value text reads its current number formatted for the
        // default locale; in an English locale now 3.5 reads 3.5 and now 1200 reads 1,200.
        val value = if (node.role == SPIN_BUTTON && node.value.isEmpty() && node.has(RANGE)) {
            NumberFormat.getInstance().format(node.now.toDouble())
        } else {
            node.value
        }
        // Edits already carry their value as text, so only other roles expose it as state
        // description.
        if (node.role != EDIT && value.isNotEmpty()) {
            info.stateDescription = value
        }
        if (node.hint.isNotEmpty()) {
            info.tooltipText = node.hint
        }
        when (node.role) {
            HEADING -> {
                info.isHeading = true
            }
            // element() reads this ROLE extra back to tell links and tabs apart from the plain
            // classes kind() gives them.
            LINK -> {
                info.extras.putCharSequence(ROLE, "link")
            }
            SLIDER, SPIN_BUTTON, PROGRESS -> {
                if (node.has(RANGE)) {
                    info.rangeInfo =
                        AccessibilityNodeInfo.RangeInfo(
                            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                            node.min,
                            node.max,
                            node.now
                        )
                }
            }
            // A tab list is one row of `of` tabs with single selection; of 3 gives a 1 by 3
            // collection.
            TABLIST -> {
                if (node.of > 0) {
                    info.collectionInfo = app.collection(1, node.of, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE)
                }
            }
            TABLE -> {
                if (node.rows > 0 && node.columns > 0) {
                    info.collectionInfo = app.collection(node.rows, node.columns, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE)
                }
            }
            DESCRIPTION_LIST, LIST -> {
                if (node.of > 0) {
                    info.collectionInfo = app.collection(node.of, 1, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE)
                }
            }
            // A list box reports as many rows as the largest item count among its children, or 0
            // rows when it has no children; selection is single.
            LIST_BOX -> {
                info.isScrollable = node.has(FORWARD) || node.has(BACKWARD)
                val most = node.children.maxOfOrNull { app.nodes[it]?.of ?: 0 }
                info.collectionInfo = app.collection(most ?: 0, 1, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE)
            }
            TAB -> {
                info.extras.putCharSequence(ROLE, "Tab")
                if (node.of > 0) {
                    // at is 1-based, so tab 2 of 3 takes column index 1 in row 0.
                    info.collectionItemInfo = app.item(0, node.at - 1, node.has(SELECTED))
                }
            }
            // A scroller becomes a collection only when a child reports an item count: children
            // with of 12 give 12 rows by 1 column, or 1 row by 12 columns when SIDEWAYS is set.
            SCROLLER -> {
                info.isScrollable = node.has(FORWARD) || node.has(BACKWARD)
                val most = node.children.maxOfOrNull { app.nodes[it]?.of ?: 0 } ?: 0
                if (most > 0) {
                    info.collectionInfo = app.collection(
                        if (node.has(SIDEWAYS)) 1 else most,
                        if (!node.has(SIDEWAYS)) 1 else most,
                        AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_NONE
                    )
                }
            }
            // Cells take a 1-based row and column from the host, converted to 0-based, with rows
            // and columns as spans; header roles also mark the item as a heading. A cell missing
            // either position gets no item info.
            CELL, COLUMN_HEADER, ROW_HEADER -> {
                info.isHeading = node.role != CELL
                if (node.row > 0 && node.column > 0) {
                    info.collectionItemInfo = app.item(
                        node.row - 1,
                        node.column - 1,
                        false,
                        node.rows,
                        node.columns,
                        node.role != CELL
                    )
                }
            }
            else -> {}
        }
        // General item position for the remaining roles: at of `of`, laid along a row when the
        // parent node is SIDEWAYS and along a column otherwise or when the parent is missing. Item
        // 4 of 10 under a sideways parent takes row 0, column 3; only OPTION items report
        // selection here.
        if (node.role != TAB && node.role != CELL && node.role != COLUMN_HEADER && node.role != ROW_HEADER) {
            if (node.of > 0 && node.at > 0) {
                val parent = app.nodes[node.parent]
                val sideways = parent?.has(SIDEWAYS) == true
                info.collectionItemInfo =
                    app.item(
                        if (sideways) 0 else node.at - 1,
                        if (sideways) node.at - 1 else 0,
                        node.role == OPTION && node.has(SELECTED)
                    )
            }
        }
        if (node.has(CHECKABLE)) {
            info.isCheckable = true
            // On API 36 and later the checked state is set through the int form, on older levels
            // through the boolean setter.
            if (Build.VERSION.SDK_INT >= 36) {
                info.setChecked(if (node.has(CHECKED)) 1 else 0)
            } else {
                info.setChecked(node.has(CHECKED))
            }
        }
        info.isSelected = node.has(SELECTED)
        // When both POLITE and ASSERTIVE are set, the assertive level wins because it is applied
        // last.
        if (node.has(POLITE)) {
            info.liveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        if (node.has(ASSERTIVE)) {
            info.liveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        }
        for (action in node.actions) {
            info.addAction(action)
        }
        // A tab that is already selected is not marked clickable and gets no click action.
        if (node.has(CLICK) && (node.role != TAB || !node.has(SELECTED))) {
            info.isClickable = true
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        }
        if (node.has(LONG_CLICK)) {
            info.isLongClickable = true
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
        }
        // Drag start appears only under the same test performAction applies.
        if (app.drags(node)) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START)
        }
        // Cancel appears only on the node being dragged, while cancellable holds and while the
        // host itself still offers cancel.
        if (node.id == app.dragging && app.cancellable && app.cancels()) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL)
        }
        if (node.has(EXPANDABLE) && node.has(CLICK)) {
            info.addAction(if (node.has(EXPANDED)) AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE else AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND)
        }
        // Scrollers, list boxes and ranged nodes get scroll actions for FORWARD and BACKWARD, and
        // non-range nodes also get the directional variant chosen by SIDEWAYS. A slider therefore
        // offers forward and backward steps but no up or down.
        if (node.role == SCROLLER || node.role == LIST_BOX || node.has(RANGE)) {
            val lateral = node.has(SIDEWAYS)
            if (node.has(FORWARD)) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                if (!node.has(RANGE)) {
                    info.addAction(if (lateral) AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT else AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)
                }
            }
            if (node.has(BACKWARD)) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                if (!node.has(RANGE)) {
                    info.addAction(if (lateral) AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT else AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)
                }
            }
            if (node.has(SETTABLE)) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
            }
        }
        // Children are attached after the node's own properties, through the same rules as the
        // host's top level.
        app.under(info, node.children)
        return info
    }

    /**
     * Turns one node info into a JSON element holding its index and parent index in the output
     * array, a role word, name, value, states and interactivity. It also holds a frame in points
     * relative to the root view and a native block with the raw collection, range, live and action
     * data.
     */
    private fun element(
        index: Int,
        parentIndex: Int?,
        node: Node,
        info: AccessibilityNodeInfo,
        density: Float,
    ): JSONObject {
        val kind = info.className?.toString() ?: ""
        val role = info.extras.getCharSequence(ROLE)?.toString()
        val edit = kind.endsWith("EditText")
        val ids = info.actionList.map { it.id }
        // Headings and the ROLE extra take precedence over the class name; unknown classes become
        // tablist only when their collection uses single selection, which node() sets for TABLIST.
        val read = when {
            info.isHeading -> "heading"
            role == "link" -> "link"
            role == "Tab" -> "tab"
            else -> when (kind.substringAfterLast('.')) {
                "Switch" -> "switch"
                "ProgressBar" -> "progressbar"
                "CheckedTextView" -> "option"
                "TextView" -> "StaticText"
                "ImageButton" -> "button"
                "SeekBar" -> "slider"
                "Spinner" -> "combobox"
                "RadioButton" -> "radio"
                "ToggleButton" -> "button"
                "ImageView" -> "image"
                "ListView" -> "listbox"
                "CheckBox" -> "checkbox"
                "EditText" -> "textbox"
                "Button" -> "button"
                else -> if (info.collectionInfo?.selectionMode == AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE) "tablist" else "group"
            }
        }
        // Edit fields are named by hint and valued by text, matching node(), and text shown only
        // as the hint does not count as a value; other nodes use content description or else text,
        // with state description as value.
        val name = (if (edit) info.hintText else info.contentDescription ?: info.text)?.toString() ?: ""
        val value = (if (edit) info.text?.takeIf { !info.isShowingHintText } else info.stateDescription)?.toString()
        val states = JSONObject()
        if (info.isCheckable) {
            states.put("checked", info.isChecked)
        }
        if (info.isSelected || role == "Tab") {
            states.put("selected", info.isSelected)
        }
        if (!info.isEnabled) {
            states.put("disabled", true)
        }
        // An offered expand action means the node is collapsed and an offered collapse means it is
        // expanded; these are the ids mapped to expand and collapse below.
        if (AccessibilityNodeInfo.ACTION_EXPAND in ids) {
            states.put("expanded", false)
        }
        if (AccessibilityNodeInfo.ACTION_COLLAPSE in ids) {
            states.put("expanded", true)
        }
        if (info.isPassword) {
            states.put("protected", true)
        }
        // The node's screen bounds go into the shared box and the root view's screen origin into
        // at, so the frame below is relative to the root view.
        info.getBoundsInScreen(box)
        host.rootView.getLocationOnScreen(at)
        val native = JSONObject().put("class", kind)
        if (role != null) {
            native.put("role", role)
        }
        if (info.isHeading) {
            native.put("heading", true)
        }
        info.rangeInfo?.let {
            native.put("range", JSONArray(listOf(it.min, it.max, it.current)))
        }
        info.collectionInfo?.let {
            native.put("collection", JSONArray(listOf(it.rowCount, it.columnCount)))
        }
        info.collectionItemInfo?.let {
            native.put("item", JSONArray(listOf(it.rowIndex, it.rowSpan, it.columnIndex, it.columnSpan)))
        }
        if (info.liveRegion != View.ACCESSIBILITY_LIVE_REGION_NONE) {
            native.put("live", if (info.liveRegion == View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE) "assertive" else "polite")
        }
        // Only these action ids are exported by name; custom actions and the focus actions are
        // dropped.
        val actions = info.actionList.mapNotNull {
            when (it.id) {
                AccessibilityNodeInfo.ACTION_CLICK -> "click"
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> "longClick"
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> "scrollForward"
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> "scrollBackward"
                AccessibilityNodeInfo.ACTION_EXPAND -> "expand"
                AccessibilityNodeInfo.ACTION_COLLAPSE -> "collapse"
                android.R.id.accessibilityActionSetProgress -> "setProgress"
                android.R.id.accessibilityActionDragStart -> "dragStart"
                else -> null
            }
        }
        native.put("actions", JSONArray(actions))
        // id and via come from the node's view number, where 0 gives null and "none"; elements
        // found by collectInside carry the media node, so they all share its view number.
        val out = JSONObject().put("i", index).put("parent", parentIndex ?: JSONObject.NULL)
            .put("id", if (node.view != 0) node.view else JSONObject.NULL)
            .put("via", if (node.view != 0) "self" else "none").put("role", read).put("name", name)
        // Values of password fields are never written out.
        if (!value.isNullOrEmpty() && !info.isPassword) {
            out.put("value", value)
        }
        info.tooltipText?.let {
            out.put("description", it.toString())
        }
        // An element counts as interactive when it is clickable, checkable, an edit field, or
        // scrollable in either direction.
        return out.put("states", states)
            .put(
                "interactive",
                info.isClickable || info.isCheckable || edit || AccessibilityNodeInfo.ACTION_SCROLL_FORWARD in ids || AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD in ids
            )
            .put(
                "frame",
                JSONObject().put("x", points(box.left - at[0], density)).put("y", points(box.top - at[1], density))
                    .put("w", points(box.width(), density)).put("h", points(box.height(), density))
                    .put("source", "accessibility")
            )
            .put("native", native)
    }

    /**
     * Converts pixels to points rounded to two decimals: 333 px at density 2.75 gives 121.09.
     */
    private fun points(pixels: Int, density: Float): Double {
        return Math.round(pixels / density * 100.0) / 100.0
    }

    /**
     * The DRAG flag is honored only on API 32 or later; node() and performAction both use this
     * test.
     */
    private fun drags(node: Node) = node.has(DRAG) && Build.VERSION.SDK_INT >= 32

    /// Writes the tree as JSON elements into the array, up to the limit, and
    ///  returns how many were left out
    fun ax(array: JSONArray, limit: Int): Int {
        // The density from Device.scale divides every pixel length in the frames.
        val density = Device.scale(host.context)
        var skipped = 0

        // Walks the views inside a media widget. Hidden views are skipped together with their
        // contents, and views not important for accessibility are passed through so their children
        // attach to the same parent element. Every other view becomes an element under
        // parentIndex.
        fun collectInside(root: View, parentIndex: Int, media: Node) {
            val group = root as? ViewGroup ?: return
            for (i in 0 until group.childCount) {
                val one = group.getChildAt(i)
                if (!one.isShown) {
                    continue
                }
                if (!one.isImportantForAccessibility) {
                    collectInside(one, parentIndex, media)
                } else if (array.length() >= limit) {
                    skipped += 1
                } else {
                    val me = array.length()
                    array.put(element(me, parentIndex, media, one.createAccessibilityNodeInfo(), density))
                    collectInside(one, me, media)
                }
            }
        }

        // Walks the node tree depth first in child order, so a parent's element always precedes
        // its children's and parentIndex always points backward.
        fun collectWalk(visit: List<Int>, parentIndex: Int?) {
            for (id in visit) {
                val node = nodes[id] ?: continue
                val widget = real(node)
                val info = when {
                    widget != null -> widget.createAccessibilityNodeInfo()
                    // A field without its widget has no form at all, and it is left out together
                    // with its subtree.
                    node.role == FIELD -> null
                    else -> provider.createAccessibilityNodeInfo(id)
                } ?: continue
                // The limit is checked after the info is built, so a node past the limit is
                // counted once and its subtree is not walked.
                if (array.length() >= limit) {
                    skipped += 1
                    continue
                }
                val me = array.length()
                array.put(element(me, parentIndex, node, info, density))
                if (widget != null && node.role == MEDIA) {
                    collectInside(widget, me, node)
                }
                collectWalk(node.children, me)
            }
        }

        collectWalk(top, null)
        return skipped
    }

    /**
     * Drops the tree, focus and hover, unbinds all field and media widgets through stand(), and
     * reports a subtree change on the host; an already empty tree does nothing.
     */
    fun clear() {
        if (nodes.isNotEmpty()) {
            nodes = emptyMap()
            top = emptyList()
            focused = NONE
            hovered = NONE
            stand()
            if (manager.isEnabled) {
                changed(HOST, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
            }
        }
    }

    /// Starts a system drag for the node of the given view if the reader can drag it
    internal fun drag(view: Int, data: ClipData, flags: Int, lift: DragOut.Lift): Boolean {
        // Works only while the reader is on, and only for the first virtual node of that view
        // whose DRAG flag passes drags().
        if (!manager.isEnabled) {
            return false
        }
        val node = nodes.values.firstOrNull { it.view == view && drags(it) && real(it) == null } ?: return false
        // When the system refuses the drag, nothing is marked.
        if (!host.startDragAndDrop(data, DragOut.blank, lift, flags)) {
            return false
        }
        // Marks the node as dragged and cancellable, then sends a change so the reader re-reads
        // its actions and finds drag cancel.
        DragOut.began(lift)
        dragging = node.id
        cancellable = true
        changed(node.id, 0)
        return true
    }

    /// Moves the drag changes of a host event onto the dragged node; true when nothing else is left in it
    fun heard(event: AccessibilityEvent): Boolean {
        val held = dragging
        if (held != NONE && event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            // While a reader drag is on, only content-change events from the host matter; the drag
            // started and cancelled bits are moved onto the dragged node.
            val types = event.contentChangeTypes and DRAG_CHANGES
            val node = nodes[held]
            val ours = node != null && real(node) == null
            // The bits are re-sent only from a virtual dragged node; a node backed by a widget, or
            // one gone from the map, leaves the event untouched.
            val moved = types != 0 && ours && changed(held, types)
            // Once the host stops offering drag cancel, the drag is over: the id is cleared and
            // the node refreshed so its drag actions go away. This runs whether or not any bits
            // moved.
            if (!cancels()) {
                dragging = NONE
                changed(held, 0)
            }
            if (!moved) {
                return false
            }
            // The moved bits are stripped from the host's event; the result is true only when no
            // other change types remain, as when the event held nothing but drag bits.
            event.contentChangeTypes = event.contentChangeTypes and DRAG_CHANGES.inv()
            if (event.contentChangeTypes == 0) {
                return true
            }
        }
        return false
    }

    /**
     * Replaces the node map with a decoded push, then announces its changes; the map is swapped
     * before any event goes out, so send() and named() see the new nodes while prior keeps the old
     * ones for comparison.
     */
    fun told(event: Told) {
        val app = this@Access

        val prior = app.nodes
        val built = HashMap<Int, Node>(event.nodes.size * 2)
        val top = ArrayList<Int>()
        for (node in event.nodes) {
            if (node.targets.isNotEmpty()) {
                // Reuse the action ids of the previous node for the same view so
                //  they stay stable, new targets get fresh negative ids
                val old = prior[node.id]?.takeIf {
                    it.view == node.view
                }
                // Maps each old target to its old action id. This relies on old.actions lining up
                // with old.targets, which holds for actions built by this loop. Example: a node
                // last had targets 7 and 9 with ids -3 and -4 and now has 9 and 11, so 9 keeps -4
                // and 11 takes the next unused id below lastAction.
                val known = old?.let {
                    it.targets.mapIndexed { index, pair ->
                        pair.first to old.actions[index].id
                    }
                }?.toMap() ?: emptyMap()
                val spent = known.values.toMutableSet()
                node.actions = node.targets.map {
                    val key = known[it.first] ?: run {
                        // The counter wraps from Int.MIN_VALUE back to -1 and skips ids this node
                        // already holds, so a node's ids stay negative and distinct.
                        do {
                            lastAction = if (lastAction == Int.MIN_VALUE) -1 else lastAction - 1
                        } while (!spent.add(lastAction))
                        lastAction
                    }
                    AccessibilityNodeInfo.AccessibilityAction(key, it.second)
                }
            }
            built[node.id] = node
        }
        // A second pass links parents after all nodes are built, so a parent listed after its
        // child is still found; children keep push order, and a parent of 0 or one missing from
        // the push makes the node top level.
        for (node in event.nodes) {
            val mother = if (node.parent == 0) null else built[node.parent]
            if (mother != null) {
                mother.children.add(node.id)
            } else {
                top.add(node.id)
            }
        }
        app.nodes = built
        app.top = top
        app.stand()
        // Focus and hover are dropped when their node is not in this push, so later events and
        // queries never name a gone node.
        if (app.focused != NONE && !built.containsKey(app.focused)) {
            app.focused = NONE
        }
        if (app.hovered != NONE && !built.containsKey(app.hovered)) {
            app.hovered = NONE
        }
        val note =
            "told surface ${event.surface}, ${event.nodes.size} nodes, ${if (event.whole) "whole" else "${event.changes.size / 4} changes"}, pane \"${event.title}\""
        say(note)
        // Only a push for surface 0 sets the host's pane title, and only when the pane number or
        // title differs from what is applied; an empty title sets it to null.
        if (event.surface == 0) {
            val keep = app.host.accessibilityPaneTitle
            if (!(event.pane == app.pane && keep?.toString() == event.title)) {
                app.pane = event.pane
                app.host.accessibilityPaneTitle = event.title.takeIf { it.isNotEmpty() }
            }
        }
        if (app.manager.isEnabled) {
            // A whole push first reports a subtree change on the host, and the per-entry events
            // follow.
            if (event.whole) {
                app.changed(HOST, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
            }
            val done = HashSet<Int>()
            // Each change is four ints: node id (0 for the host), change flags, then scroll dx and
            // dy as float bits. done records nodes whose subtree or text change was already
            // announced, so a LIVE flag on the same or a later entry does not announce them again.
            for (at in event.changes.indices step 4) {
                val was = event.changes[at + 0]
                val flags = event.changes[at + 1]
                val item = if (was == 0) HOST else was
                val had = prior[was]
                val has = built[was]
                // A subtree change covers the entry, so its text and state flags send nothing
                // further; otherwise text and state merge into one event's type mask.
                if ((flags and SUBTREE) != 0) {
                    if (app.changed(item, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)) {
                        done.add(item)
                    }
                } else if ((flags and (TEXT_CHANGED or STATE)) != 0) {
                    var types = if ((flags and TEXT_CHANGED) != 0) AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT or AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION else 0
                    if ((flags and STATE) != 0) {
                        types = types or AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION
                    }
                    if (app.changed(item, types) && (flags and TEXT_CHANGED) != 0) {
                        done.add(item)
                    }
                }
                // A selection event goes out only when the node turned selected in this push, such
                // as a tab that was not SELECTED before and now is; deselection sends none.
                if ((flags and STATE) != 0 && has != null && had != null && has.has(SELECTED)) {
                    if (!had.has(SELECTED)) {
                        app.send(was, AccessibilityEvent.TYPE_VIEW_SELECTED)
                    }
                }
                // Scroll deltas arrive as float bits and are rounded to whole pixels, so 12.6
                // becomes 13.
                if ((flags and SCROLLED) != 0 && has != null) {
                    val dx = Float.fromBits(event.changes[at + 2])
                    val dy = Float.fromBits(event.changes[at + 3])
                    app.send(was, AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                        it.scrollDeltaX = Math.round(dx)
                        it.scrollDeltaY = Math.round(dy)
                        it.isScrollable = true
                    }
                }
                // A live change gets a narrower type when the node's name differs from the prior
                // push, and a subtree change otherwise, including for nodes new in this push.
                if ((flags and LIVE) != 0 && item !in done) {
                    val text = if (has != null && had != null && has.name != had.name) AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT else AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                    app.changed(item, text)
                }
            }
        }
    }

    private fun under(
        x: Int,
        y: Int,
    ): Int {
        // Hit-tests from the top level; this overload differs from under(node, ids) only by its
        // parameter types.
        return findAt(x, y, top)
    }

    /// After a touch a pending reader drag can no longer be cancelled
    fun touched() {
        // The node is refreshed so the reader stops offering drag cancel on it.
        val held = dragging
        if (held != NONE && cancellable) {
            cancellable = false
            changed(held, 0)
        }
    }

    /// Touch exploration: moves the hovered node to the one under the finger
    fun hover(event: MotionEvent): Boolean {
        // Returns true when a virtual node took the hover or a hovered one was left; false when
        // the tree is empty, the reader or touch exploration is off, or no node qualifies.
        if (nodes.isEmpty()) {
            return false
        }
        if (!(manager.isEnabled && manager.isTouchExplorationEnabled)) {
            return false
        }
        // Enter and move both hit-test at the event's host-relative position.
        if (event.actionMasked == MotionEvent.ACTION_HOVER_MOVE || event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
            val found = under(event.x.toInt(), event.y.toInt())
            explore(found)
            return found != NONE
        }
        if (event.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
            val left = hovered
            explore(NONE)
            return left != NONE
        }
        return false
    }

    companion object {
        /**
         * Extras key through which node() passes link and tab role descriptions and element()
         * reads them back.
         */
        private const val ROLE = "AccessibilityNodeInfo.roleDescription"

        // Node roles
        const val GROUP = 0
        const val TEXT = 1
        const val HEADING = 2
        const val BUTTON = 3
        const val LINK = 4
        const val CHECKBOX = 5
        const val SWITCH = 6
        const val RADIO = 7
        const val SLIDER = 8
        const val IMAGE = 9
        const val TAB = 10
        const val SCROLLER = 11
        const val PROGRESS = 12
        const val EDIT = 13
        const val FIELD = 14
        const val TABLIST = 15
        const val DROPDOWN = 16
        const val TOGGLE = 17
        const val UP = 18
        const val TABLE = 19
        const val ROW = 20
        const val CELL = 21
        const val COLUMN_HEADER = 22
        const val ROW_HEADER = 23
        const val CAPTION = 24
        const val DESCRIPTION_LIST = 25
        const val TERM = 26
        const val DEFINITION = 27
        const val LIST_BOX = 28
        const val OPTION = 29
        const val SPIN_BUTTON = 30
        const val MEDIA = 31
        const val LIST = 32
        const val LIST_ITEM = 33

        // Node flags
        const val CLICK = 1
        const val LONG_CLICK = 2
        const val CHECKABLE = 4
        const val CHECKED = 8
        const val SELECTED = 16
        const val DISABLED = 32
        const val EXPANDABLE = 64
        const val EXPANDED = 128
        const val FORWARD = 256
        const val BACKWARD = 512
        const val SIDEWAYS = 1024
        const val POLITE = 2048
        const val ASSERTIVE = 4096
        const val RANGE = 8192
        const val SETTABLE = 16384
        const val DRAG = 65536
        const val FOCUSABLE = 131072

        // The id of the host view itself
        const val HOST = -1

        // Change flags of a push
        private const val SUBTREE = 1
        private const val TEXT_CHANGED = 2
        private const val STATE = 4
        private const val SCROLLED = 8
        private const val LIVE = 16

        // Action codes passed to Exact.accessAct
        private const val PRESS = 1
        private const val HOLD = 2
        private const val ON = 3
        private const val BACK = 4
        private const val SET = 5
        private const val DRAG_START = 6

        // No node
        private const val NONE = Int.MIN_VALUE

        // The drag change types of a host content-change event that heard() moves onto the dragged node
        private const val DRAG_CHANGES =
            AccessibilityEvent.CONTENT_CHANGE_TYPE_DRAG_STARTED or AccessibilityEvent.CONTENT_CHANGE_TYPE_DRAG_CANCELLED

        /**
         * Finds the system's own text for an up button by name in framework resources; framework
         * ids also resolve through the app's resources. The fixed English text is used when the
         * name is not found.
         */
        private fun up(androidContext: Context): String {
            val root = Resources.getSystem()
            val id = root.getIdentifier("action_bar_up_description", "string", "android")
            return if (id != 0) {
                androidContext.resources.getString(id)
            } else {
                "Navigate up"
            }
        }

        // Choose the android class name for a node's role
        fun kind(node: Node): String = when (node.role) {
            // SCROLLER follows SIDEWAYS, and unlisted roles such as GROUP, TABLE and LIST give
            // ViewGroup.
            DROPDOWN -> "android.widget.Spinner"
            LIST_BOX -> "android.widget.ListView"
            SPIN_BUTTON -> "android.widget.SeekBar"
            SLIDER -> "android.widget.SeekBar"
            SWITCH -> "android.widget.Switch"
            RADIO -> "android.widget.RadioButton"
            CHECKBOX -> "android.widget.CheckBox"
            EDIT -> "android.widget.EditText"
            TEXT, HEADING, LINK -> "android.widget.TextView"
            IMAGE -> "android.widget.ImageView"
            TAB -> "android.view.View"
            BUTTON -> "android.widget.Button"
            UP -> "android.widget.ImageButton"
            TOGGLE -> "android.widget.ToggleButton"
            PROGRESS -> "android.widget.ProgressBar"
            MEDIA -> "android.view.View"
            SCROLLER -> if (node.has(SIDEWAYS)) "android.widget.HorizontalScrollView" else "android.widget.ScrollView"
            OPTION -> "android.widget.CheckedTextView"
            else -> "android.view.ViewGroup"
        }
    }

    /// One node of the host's tree as the reader sees it
    class Node(
        val id: Int,
        val parent: Int,
        val view: Int,
        val role: Int,
        val flags: Int,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val min: Float,
        val max: Float,
        val now: Float,
        val at: Int,
        val of: Int,
        val row: Int,
        val rows: Int,
        val column: Int,
        val columns: Int,
        val name: String,
        val value: String,
        val hint: String,
        /// The custom actions as (native target, label for the reader)
        val targets: List<Pair<Int, String>>,
    ) {
        /**
         * Filled by told() in push order; empty until then.
         */
        val children = ArrayList<Int>(0)

        /// The reader's custom actions, one for each target
        var actions: List<AccessibilityNodeInfo.AccessibilityAction> = emptyList()

        /**
         * True when any bit of flag is set; with the single-bit constants above, that is whether
         * that flag is set.
         */
        fun has(flag: Int) = (flags and flag) != 0

        // Runs the custom action with this id through its native target
        fun performCustom(action: Int): Boolean {
            val index = actions.indexOfFirst { it.id == action }
            // Unknown ids return false without calling out; a known id relays its target with code
            // 0, which is none of PRESS through DRAG_START.
            return index >= 0 && Exact.accessAct(id, 0, 0f, targets[index].first)
        }
    }

    /// One full push from the host: the nodes of the tree and what changed
    class Told(raw: IntArray) {
        /**
         * raw[0] is not read; indices 1 to 3 hold surface, whole flag and pane, and the variable
         * part starts at index 4.
         */
        val surface = raw[1]
        val whole = raw[2] == 1
        val pane = raw[3]
        val nodes = ArrayList<Node>()
        val title: String
        val changes: IntArray

        val headline: String?
            /// The first heading at the top level
            get() = nodes.firstOrNull { it.role == HEADING && it.parent == 0 }?.name

        init {
            var cursor = 4

            fun initFloat(at: Int) = Float.fromBits(raw[at])

            // A string is a byte length followed by the bytes packed four to an int, lowest byte
            // first, decoded with the platform default charset. Length 5 takes (5 + 3) / 4 = 2
            // ints, and byte 5 is bits 8 to 15 of the second.
            fun initString(): String {
                val length = raw[cursor++]
                return String(ByteArray(length) { i -> (raw[cursor + i / 4] ushr (i % 4 * 8)).toByte() })
                    .also { cursor += (length + 3) / 4 }
            }

            title = initString()
            // The change block is a count of four-int entries followed by the entries themselves.
            changes = raw.copyOfRange(cursor + 1, cursor + 1 + raw[cursor] * 4)
            cursor += 1 + changes.size
            // Each node is nine ints, three floats, six ints and three strings in constructor
            // order, then a target count and that many pairs of an int target and a label string.
            val many = raw[cursor++]
            repeat(many) {
                nodes += Node(
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    initFloat(cursor++),
                    initFloat(cursor++),
                    initFloat(cursor++),
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    raw[cursor++],
                    initString(),
                    initString(),
                    initString(),
                    List(raw[cursor++]) {
                        raw[cursor++] to initString()
                    },
                )
            }
        }
    }
}
