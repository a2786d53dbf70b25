/*
 * Wraps a view's accessibility delegate so that node info it reports gets its bounds adjusted by
 * Placement.project. Event and action calls go unchanged to the original delegate, or to a default
 * one. onInitializeAccessibilityNodeInfo projects after the base fills the node.
 * getAccessibilityNodeProvider wraps the view's provider so that the nodes it returns are
 * projected copies. The readingProvider flag suppresses projection while the provider is queried,
 * because that query re-enters this delegate. restore reinstates the original delegate only while
 * this one is still installed.
 */
package dev.exact.canvas

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import unnamed.Callback
import unnamed.Equality

/**
 * Accessibility delegate that forwards to the original delegate and projects node bounds through [Placement].
 * While a provider is being read, node info is left unprojected.
 */
internal class BoundsDelegate(
    val original: View.AccessibilityDelegate?,
    private val place: Placement,
) : View.AccessibilityDelegate() {

    /**
     * The forwarding target, so calls always have a delegate even when original is null.
     */
    private val base = original ?: View.AccessibilityDelegate()
    /**
     * The last provider seen. The wrapper is rebuilt only when a different provider instance
     * appears, so repeated calls return the same wrapper.
     */
    private var source: AccessibilityNodeProvider? = null
    private var wrapper: AccessibilityNodeProvider? = null
    private var readingProvider = false

    private fun <T> invokeWhileReading(dg: Callback<T>): T {
        // Saves and restores the previous value, so nested calls work and an exception still
        // resets the flag through finally.
        val previous = readingProvider
        readingProvider = true
        return try { dg.invoke() } finally { readingProvider = previous }
    }

    // Projects a copy so the provider's own node is left untouched.
    private fun projected(view: View, info: AccessibilityNodeInfo, hostRoot: Boolean? = null): AccessibilityNodeInfo {
        val projectedInfo = AccessibilityNodeInfo.obtain(info)
        // With hostRoot null, the node is compared against a freshly obtained host node, which is
        // recycled afterwards.
        val root = hostRoot ?: run {
            val host = AccessibilityNodeInfo.obtain(view)
            try { Equality.matches(host, info) } finally { host.recycle() }
        }
        if (root) {
            place.project(view, projectedInfo)
            return projectedInfo
        }

        // Not the host node: project using the node's own screen bounds.
        val ancestorOffset = Rect().also(info::getBoundsInScreen)
        place.project(view, projectedInfo, ancestorOffset, true)
        return projectedInfo
    }

    private fun wrap(view: View, provider: AccessibilityNodeProvider) = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
            invokeWhileReading { provider.createAccessibilityNodeInfo(virtualViewId) }?.let { node ->
                projected(view, node, hostRoot = virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID)
            }

        override fun findAccessibilityNodeInfosByText(text: String, virtualViewId: Int): List<AccessibilityNodeInfo>? =
            invokeWhileReading { provider.findAccessibilityNodeInfosByText(text, virtualViewId) }?.map { node ->
                projected(view, node, hostRoot = null)
            }

        override fun findFocus(focusType: Int): AccessibilityNodeInfo? =
            invokeWhileReading { provider.findFocus(focusType) }?.let { node -> projected(view, node, hostRoot = null) }

        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean =
            provider.performAction(virtualViewId, action, arguments)

        override fun addExtraDataToAccessibilityNodeInfo(
            virtualViewId: Int, info: AccessibilityNodeInfo, extraDataKey: String, arguments: Bundle?,
        ) = provider.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments)
    }

    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
        base.onInitializeAccessibilityNodeInfo(view, info)
        // During a provider read, info is left as the base filled it.
        if (readingProvider) return
        // The default bounds are read through a scratch node; the real node's bounds are passed on only when the
        // original delegate changed them.
        val actual = original?.let {
            val scratch = AccessibilityNodeInfo.obtain()
            val expected = try {
                super.onInitializeAccessibilityNodeInfo(view, scratch)
                Rect().also(scratch::getBoundsInScreen)
            } finally { scratch.recycle() }
            // takeUnless yields null when both rects match, e.g. both 0,0,100,50, so project gets
            // no override. With no original delegate, actual is null as well.
            Rect().also(info::getBoundsInScreen).takeUnless { it == expected }
        }
        place.project(view, info, actual)
    }

    override fun performAccessibilityAction(view: View, action: Int, arguments: Bundle?): Boolean =
        base.performAccessibilityAction(view, action, arguments)

    override fun sendAccessibilityEvent(view: View, eventType: Int) = base.sendAccessibilityEvent(view, eventType)

    override fun sendAccessibilityEventUnchecked(view: View, event: AccessibilityEvent) =
        base.sendAccessibilityEventUnchecked(view, event)

    override fun dispatchPopulateAccessibilityEvent(view: View, event: AccessibilityEvent): Boolean =
        base.dispatchPopulateAccessibilityEvent(view, event)

    override fun onPopulateAccessibilityEvent(view: View, event: AccessibilityEvent) =
        base.onPopulateAccessibilityEvent(view, event)

    override fun onInitializeAccessibilityEvent(view: View, event: AccessibilityEvent) =
        base.onInitializeAccessibilityEvent(view, event)

    override fun addExtraDataToAccessibilityNodeInfo(
        view: View, info: AccessibilityNodeInfo, extraDataKey: String, arguments: Bundle?,
    ) = base.addExtraDataToAccessibilityNodeInfo(view, info, extraDataKey, arguments)

    override fun onRequestSendAccessibilityEvent(viewGroup: ViewGroup, child: View, event: AccessibilityEvent): Boolean =
        base.onRequestSendAccessibilityEvent(viewGroup, child, event)

    override fun getAccessibilityNodeProvider(view: View): AccessibilityNodeProvider? {
        // View.getAccessibilityNodeProvider calls back into this method, so the nested call
        // returns the base provider instead of recursing.
        if (readingProvider) return base.getAccessibilityNodeProvider(view)
        val raw = invokeWhileReading { view.accessibilityNodeProvider }
        if (source !== raw) {
            source = raw
            wrapper = raw?.let { wrap(view, it) }
        }
        return wrapper
    }

    fun restore(view: View) {
        // An identity check, so a delegate installed later by other code is not overwritten.
        if (view.accessibilityDelegate === this) view.accessibilityDelegate = original
    }
}
