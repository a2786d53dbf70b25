/*
 * Drives the activity with request streams built by the Records helpers and checks what each
 * request kind does on the platform: started intents, haptics, the window flag and title,
 * notifications, redraws and file pickers. Each test launches the activity, passes a stream to
 * ask, and reads platform state back through Robolectric shadows. Where a request owes an answer,
 * replies captures what is sent during its block, and answer looks it up by request id. Other
 * tests cover the walk over the stream itself (unknown kinds, truncated records, failures) and how
 * strings are packed into int words. The last test serves requests after the window is destroyed,
 * handed in from the owner.
 */
package dev.exact.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.HapticFeedbackConstants
import dev.exact.app.Records.answer
import dev.exact.app.Records.ask
import dev.exact.app.Records.record
import dev.exact.app.Records.replies
import dev.exact.app.Records.str
import dev.exact.app.Records.stream
import dev.exact.canvas.Requests
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The engine's request stream, handed to the owner's `asked`, reaches the platform. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    /**
     * Every test starts a fresh activity from the launch intent Records builds; a test calls get()
     * for the activity, or keeps the controller to drive the lifecycle.
     */
    private fun start() = Launch.start(Records.launch())

    @Test
    fun aLinkOpensInTheBrowserAndIsAnswered() {
        val activity = start().get()
        // Request id 7 ties the reply to this request; answer looks the reply up by that same id.
        val replies = replies { ask(record(Requests.OPEN, 7, str("https://example.org/a"))) }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/a", opened.dataString)
        // A web link opens as a browsable VIEW intent that carries the URL unchanged.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("opened", answer(replies, 7))
    }

    @Test
    fun otherSchemesGoToTheirHandlers() {
        val activity = start().get()
        ask(stream(record(Requests.OPEN, 1, str("tel:123")), record(Requests.OPEN, 2, str("mailto:a@example.org"))))
        // The started intents are read back in reverse of the order asked, so the mailto's SENDTO
        // comes before the tel's DIAL.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aHapticRequestPlaysOnTheView() {
        val activity = start().get()
        ask(record(Requests.HAPTIC, 1, intArrayOf(7)))
        // The only thing checked is the view's last haptic feedback after a request with argument
        // 7.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(Records.view(activity)).lastHapticFeedbackPerformed())
    }

    @Test
    fun aShareOpensTheChooserAndTheWindowsEndAnswersItNull() {
        val controller = start()
        // Parts 6: the text and the URL, no subject.
        ask(record(Requests.SHARE, 9, intArrayOf(6), str("subject"), str("look"), str("https://example.org")))
        val chooser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The text and the URL are joined with one space into EXTRA_TEXT.
        assertEquals("look https://example.org", send.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT))
        controller.pause().stop()
        // Destroying the window answers the still-pending share with JSON null, so id 9 does not
        // go unanswered.
        val replies = replies { controller.destroy() }
        assertEquals(JSONObject.NULL, answer(replies, 9))
    }

    @Test
    fun aShareTheChooserLeftUnansweredIsDismissedOnReturn() {
        val controller = start()
        // The empty subject and URL strings still fill their slots, which keeps the record's
        // layout.
        ask(record(Requests.SHARE, 8, intArrayOf(2), str(""), str("look"), str("")))
        controller.pause()
        val replies = replies {
            controller.resume()
            // Advances the main looper half a second, so work scheduled on resume runs inside the
            // replies block and its answer is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertEquals("dismissed", answer(replies, 8))
    }

    @Test
    fun screenAndTitleFollowTheirRequests() {
        val activity = start().get()
        val title = activity.title
        ask(stream(record(Requests.KEEP_SCREEN_ON, 1, intArrayOf(1)), record(Requests.WINDOW_TITLE, 2, str("Inbox"))))
        assertTrue(Records.view(activity).keepScreenOn)
        assertEquals("Inbox", activity.title.toString())
        // A title request with no string restores the window's own title.
        ask(stream(record(Requests.KEEP_SCREEN_ON, 3, intArrayOf(0)), record(Requests.WINDOW_TITLE, 4)))
        assertFalse(Records.view(activity).keepScreenOn)
        // Compares against the title captured at launch, before any request changed it.
        assertEquals(title, activity.title)
    }

    @Test
    fun anActivityRequestPostsItsNotification() {
        val activity = start().get()
        // The JSON id becomes the notification tag, and the later end request finds the
        // notification by that tag.
        ask(record(Requests.ACTIVITY, 1, str("""{"id":"run","title":"Running","body":"2 km"}""")))
        val manager = activity.getSystemService(NotificationManager::class.java)
        val posted = manager.activeNotifications.single { it.tag == "run" }
        assertEquals("Running", posted.notification.extras.getString("android.title"))
        ask(record(Requests.ACTIVITY, 2, str("""{"id":"run","end":true}""")))
        assertTrue(manager.activeNotifications.none { it.tag == "run" })
    }

    @Test
    fun movedAssetsRedrawTheContent() {
        val activity = start().get()
        val view = shadowOf(Records.view(activity))
        // The flag is cleared first, so only an invalidation caused by the ASSETS request counts,
        // not drawing from the launch.
        view.clearWasInvalidated()
        ask(record(Requests.ASSETS, 1))
        assertTrue(view.wasInvalidated())
    }

    @Test
    fun aFilesRequestOpensThePicker() {
        val activity = start().get()
        // The third int, 1, is the type count and matches the single MIME type string that
        // follows.
        ask(record(Requests.FILES, 5, intArrayOf(0, 0, 1), str("image/*")))
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theWalkSkipsUnknownKindsAndStopsAtATruncatedRecord() {
        val activity = start().get()
        // This hand-built record's third word asks for nine words, but only one follows.
        val truncated = intArrayOf(Requests.WINDOW_TITLE, 3, 9, 1)
        // Kind 99 is skipped, the title record after it still applies, and the truncated tail is
        // not performed.
        ask(stream(record(99, 1, intArrayOf(1, 2, 3)), record(Requests.WINDOW_TITLE, 2, str("Seen")), truncated))
        assertEquals("Seen", activity.title.toString())
        // A record that runs past the stream's end is not performed, and a short header ends it.
        ask(stream(intArrayOf(Requests.WINDOW_TITLE, 3, 9), str("Unseen")))
        // Only two words remain, too few for a header, so nothing is done and keepScreenOn stays
        // false.
        ask(intArrayOf(Requests.KEEP_SCREEN_ON, 4))
        assertEquals("Seen", activity.title.toString())
        assertFalse(Records.view(activity).keepScreenOn)
    }

    @Test
    fun stringsUnpackLowByteFirstAndEndOnWholeWords() {
        // The array is [42, length, two payload words, 0]: 42 makes reading start at index 1, and
        // the empty string is only its zero length word.
        val packed = intArrayOf(42) + str("héllo") + str("")
        val (first, next) = Requests.string(packed, 1)
        assertEquals("héllo", first)
        // Six UTF-8 bytes take two words after the length.
        assertEquals(4, next)
        // The empty string reads its zero length at index 4 and ends at 5, the array's end.
        assertEquals("" to 5, Requests.string(packed, next))
    }

    @Test
    fun aFailingRequestIsAnsweredAndTheWalkGoesOn() {
        val activity = start().get()
        // A file picker whose type count runs past the stream fails; it still owes an answer,
        // and the record after it is performed.
        val replies = replies {
            // 1000 types cannot fit in what remains of the stream, so the files request fails, but
            // the title record after it still runs.
            ask(stream(record(Requests.FILES, 3, intArrayOf(0, 0, 1000)), record(Requests.WINDOW_TITLE, 4, str("After"))))
        }
        // Any string passes here; the exact failure text is not pinned.
        assertTrue(answer(replies, 3) is String)
        assertEquals("After", activity.title.toString())
    }

    @Test
    fun onceTheWindowIsGoneRequestsAreServedDetached() {
        val controller = start()
        val owner = Records.owner()
        controller.pause().stop().destroy()
        // Destroying the window clears the owner's asked hook.
        assertNull(owner.asked)
        // The engine's stream reaches the main thread through the owner's own post.
        val handed = CountDownLatch(1)
        owner.call {
            owner.agentTurn(stream(record(Requests.OPEN, 4, str("https://example.org")), record(Requests.AUTH, 5)))
            handed.countDown()
        }
        // Waits at most five seconds, so a stuck hand-off fails the test instead of hanging it.
        assertTrue(handed.await(5, TimeUnit.SECONDS))
        // Runs the work posted to the main looper, which is where the detached requests are served
        // and answered.
        val replies = replies { shadowOf(Looper.getMainLooper()).idle() }
        // With no window, the link is answered failed and the auth request cancelled, so both
        // still get an answer.
        assertEquals("failed", answer(replies, 4))
        assertEquals("cancelled", answer(replies, 5))
    }
}
