/*
 * Shows one video at a time in picture in picture and handles requests in order. request and
 * removed add commands to a queue, and drain works through it. When nothing is shown, drain floats
 * the next target. When something else is shown, drain calls expand to bring the page back so that
 * the current picture closes first. start checks that the device and the video can enter the mode
 * and asks the activity to enter it. modeChanged then attaches the player's floating view on
 * entry, or tears the presentation down through ended on exit, and afterwards drains again.
 */
package dev.exact.canvas

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Rational
import android.util.Size
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

class VideoPictureInPicture(private val activity: ExactActivity) {
    class Presentation(
        val target: MediaAllocation,
        val player: VideoPlayer,
    ) {
        /**
         * Set once the system reports entry; until then drain holds every queued command.
         */
        var entered = false
        /**
         * Set when the page removes this target. After that the player picture is not restored a
         * second time, and the activity is not told that the picture was left.
         */
        var removed = false
        var view: View? = null
    }

    // Requests in arrival order; a null command closes the current picture.
    private val commands = ArrayDeque<MediaAllocation?>()
    private var current: Presentation? = null
    /**
     * True from expand until the next mode change. While it is set, drain does nothing, removed
     * adds no close command and the resize callback stops updating params.
     */
    private var expanding = false
    /**
     * Set when leaving with commands still queued, so that drain waits for the activity to be
     * resumed and focused again.
     */
    private var returningToPage = false

    companion object {
        // Follow the video's size while this presentation is still shown.
        @JvmStatic
        fun updatePictureParams(picture: VideoPictureInPicture, presentation: Presentation, size: Size): Any {
            if (picture.current === presentation && !picture.expanding) {
                picture.activity.setPictureInPictureParams(picture.params(size))
            }
            return Unit
        }

        private fun refuseStart(
            allocation: MediaAllocation,
            reason: String,
        ) {
            allocation.tell("pictureinpictureerror", reason, "")
        }
    }

    fun request(allocation: MediaAllocation?) {
        commands.addLast(allocation)
        drain()
    }

    fun removed(allocation: MediaAllocation?) {
        // Drops this target's pending requests but keeps any queued close commands.
        commands.removeAll { it != null && it == allocation }
        val presentation = current
        if (presentation === null || allocation != presentation.target || presentation.removed) return

        presentation.removed = true
        if (presentation.view !== null) presentation.player.restorePicture()
        if (activity.isFinishing || activity.isDestroyed || expanding) return

        // A close command at the front is handled before any other queued request.
        commands.addFirst(null)
        drain()
    }

    fun start(
        allocation: MediaAllocation,
        player: VideoPlayer,
        sourceRectHint: Rect,
    ) {
        if (player.pictureDisabled) {
            refuseStart(allocation, "this video disables picture in picture")
            return
        }
        if (!activity.packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE,
            )
        ) {
            refuseStart(allocation, "picture in picture is unavailable on this Android device")
            return
        }
        val size = player.pictureSize
        if (size === null || size.width <= 0 || size.height <= 0) {
            refuseStart(allocation, "the video has no loaded picture")
            return
        }
        // Made current before the request so that drain holds the queue until entry is reported;
        // it is cleared on refusal so the queue does not stay blocked.
        val presentation = Presentation(allocation, player)
        current = presentation
        try {
            if (!activity.enterPictureInPictureMode(params(size, sourceRectHint))) {
                current = null
                refuseStart(allocation, "Android declined picture in picture")
            }
        } catch (error: RuntimeException) {
            current = null
            refuseStart(allocation, error.message ?: "Android declined picture in picture")
        }
    }

    fun modeChanged(entered: Boolean) {
        if (entered) {
            val presentation = current ?: return
            if (presentation.entered) return
            presentation.entered = true
            presentation.target.tell("enterpictureinpicture", "", "")
            if (!presentation.removed) {
                try {
                    // A null view from the player is turned into an error, which the catch below
                    // reports.
                    val view = presentation.player.floatPicture { updatePictureParams(this, presentation, it) }
                        ?: throw IllegalStateException("the video player is unavailable")
                    presentation.view = view
                    // The floated view fills the content area.
                    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                } catch (error: RuntimeException) {
                    presentation.target.tell(
                        "pictureinpictureerror",
                        error.message ?: "Android could not show the video",
                        "",
                    )
                    // Queues a close at the front; the drain posted below then brings the page
                    // back.
                    commands.addFirst(null)
                }
            }
        } else if (!expanding) {
            current?.let {
                if (it.entered && !it.removed) {
                    activity.leftPicture(it.target)
                }
            }
            returningToPage = !commands.isEmpty()
            ended()
        } else {
            // Leaving because the page is being brought back for the next queued command.
            returningToPage = !commands.isEmpty()
            ended()
        }
        // Draining is posted so that it runs after this callback returns, once current and
        // expanding already reflect the new mode.
        activity.window.decorView.post { drain() }
    }

    fun pageReady() {
        if (returningToPage) activity.window.decorView.post { drain() }
    }

    fun destroy() {
        commands.clear()
        ended()
    }

    private fun drain() {
        while (!commands.isEmpty()) {
            val presentation = current
            // Wait until a pending entry has actually happened.
            if (expanding || presentation?.entered == false) return
            // After returning to the page, wait until it is resumed and focused.
            if (returningToPage) {
                if (!activity.nativeResumed || !activity.hasWindowFocus()) return
                returningToPage = false
            }
            val command = commands.first()
            // With A shown and the queue holding B, B stays queued and expand brings the page
            // back; ended then clears current, and a later drain floats B. A command equal to the
            // current target is simply removed as a duplicate, and a close with nothing shown is
            // discarded.
            if (presentation !== null && command != presentation.target) {
                // The current picture must close first; another target stays queued.
                if (command == null) commands.removeFirst()
                expand()
                return
            }
            commands.removeFirst()
            if (command !== null && presentation === null) activity.floatPicture(command)
        }
    }

    private fun expand() {
        expanding = true
        // Starting this activity's own class with these flags brings the existing instance to the
        // front instead of creating a new one. That takes the window out of picture in picture and
        // leads to modeChanged(false).
        activity.startActivity(
            Intent(activity, activity.javaClass)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
        )
    }

    private fun ended() {
        expanding = false
        val presentation = current ?: return
        current = null
        // The view is detached on a later turn, and only if it still has the same parent, so a
        // view that was re-added elsewhere in the meantime is left alone.
        presentation.view?.let { view ->
            if (!presentation.removed) {
                // Skipped when removed has already restored the picture.
                presentation.player.restorePicture()
            }
            (view.parent as? ViewGroup)?.let { parent ->
                parent.post { if (view.parent === parent) parent.removeView(view) }
            }
        }
        // Only a presentation that actually entered reports leaving.
        if (presentation.entered) {
            presentation.target.tell("leavepictureinpicture", "", "")
        }
    }

    private fun params(size: Size, sourceRectHint: Rect? = null): PictureInPictureParams {
        // Avoid a zero dimension and keep the ratio inside the range Android accepts.
        var ratio = Rational(max(1, size.width), max(1, size.height))
        // For example, 1920 by 1080 keeps 16/9, 3000 by 1000 is clamped to 239/100, and 0 by 0
        // becomes 1/1.
        val minimum = Rational(100, 239)
        val maximum = Rational(239, 100)
        ratio = ratio.coerceIn(minimum, maximum)
        return PictureInPictureParams.Builder().apply {
            setAspectRatio(ratio)
            // The resize callback passes no hint, so only the initial entry uses one.
            if (sourceRectHint !== null && !sourceRectHint.isEmpty) {
                setSourceRectHint(sourceRectHint)
            }
        }.build()
    }
}
