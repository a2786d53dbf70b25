/*
 * Checks DevLoop.atLaunch. It reads a plan from the x_dev_plan extra of a launch through the
 * DevLoop alias, keeps it, and sets EXACT_DEV_PLAN for the engine. Later plain launches reuse the
 * kept plan until the package's last update time changes. Agent launches do not get the kept plan,
 * and an extra that arrives by another component is not followed. The launch test also finds the
 * Connecting badge in the view tree.
 */
package dev.exact.app

import android.content.ComponentName
import android.content.Intent
import android.system.Os
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.exact.canvas.DevLoop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A launch through the DevLoop alias points the engine at a dev server. */
@RunWith(RobolectricTestRunner::class)
class DevLoopTest {
    // This machine: nothing listens there under the engine stand-in.
    private val plan = "http://localhost:8081"

    /**
     * Targets the alias component rather than MainActivity; a null plan leaves the extra out.
     */
    private fun throughAlias(plan: String?) = Intent(Intent.ACTION_MAIN)
        .setComponent(ComponentName("com.wondertodo.app", "dev.exact.app.DevLoop"))
        .also { if (plan != null) it.putExtra("x_dev_plan", plan) }

    @After
    fun forget() {
        // The environment variable belongs to the test process and would otherwise carry over into
        // the next test.
        Os.unsetenv("EXACT_DEV_PLAN")
    }

    /**
     * Depth-first search for the first TextView whose text starts with "Connecting"; null when
     * there is none.
     */
    private fun badge(view: View): TextView? {
        if (view is TextView && view.text.startsWith("Connecting")) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) badge(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun aDevLoopLaunchSetsThePlanAndShowsTheBadge() {
        val activity = Launch.start(throughAlias(plan)).get()
        // The plan reaches the engine through the process environment.
        assertEquals(plan, Os.getenv("EXACT_DEV_PLAN"))
        val badge = badge(activity.window.decorView)!!
        // The badge shows host and port without the scheme.
        assertEquals("Connecting to localhost:8081", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
    }

    @Test
    fun thePlanIsKeptUntilTheAppIsUpdated() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(plan, DevLoop.INSTANCE.atLaunch(context, throughAlias(plan)))
        // A plain launch with no extra still gets the kept plan.
        assertEquals(plan, DevLoop.INSTANCE.atLaunch(context, Records.launch()))
        // A plan that comes other than through the alias is not followed.
        assertNull(DevLoop.INSTANCE.atLaunch(context, Records.launch("x_dev_plan", "http://localhost:8082")))
        // An agent launch follows no stored plan.
        assertNull(DevLoop.INSTANCE.atLaunch(context, Records.launch("agent", "{}")))
        // Bumping the package's lastUpdateTime makes the kept plan stale, so the next plain launch
        // gets none.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime += 1
        assertNull(DevLoop.INSTANCE.atLaunch(context, Records.launch()))
    }

    @Test
    fun aPlanWithoutAWebAddressForgetsTheOldOne() {
        val context = RuntimeEnvironment.getApplication()
        DevLoop.INSTANCE.atLaunch(context, throughAlias(plan))
        assertNull(DevLoop.INSTANCE.atLaunch(context, throughAlias("ftp://localhost")))
        assertNull(DevLoop.INSTANCE.atLaunch(context, Records.launch()))
        assertNull(DevLoop.INSTANCE.atLaunch(context, throughAlias("http://")))
    }
}
