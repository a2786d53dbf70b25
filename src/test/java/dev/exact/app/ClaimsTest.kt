/*
 * Exercises foreground-service claims made through ExtensionContext and ForegroundServices. A
 * claim starts the service of its kind, location or capture, and the test runs that service by
 * hand from the started intent. The service is promoted with the union of the types its live
 * claims hold. Refusals are read back from the "exact" log tag, and one test checks that they come
 * in a fixed order: declared types, agent refusal, consent, permission, then being in front. An
 * agent claim starts no service and only posts change notices that the engine receives.
 */
package dev.exact.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import dev.exact.app.ExtrasEngine.changed
import dev.exact.app.ExtrasEngine.handed
import dev.exact.app.ExtrasEngine.idle
import dev.exact.canvas.Claims
import dev.exact.canvas.ExtensionContext
import dev.exact.canvas.ForegroundClaim
import dev.exact.canvas.ForegroundPermit
import dev.exact.canvas.ForegroundService
import dev.exact.canvas.ForegroundServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An extension's foreground-service claim starts, promotes, changes and releases the service of its kind. */
@RunWith(RobolectricTestRunner::class)
class ClaimsTest {
    private val application get() = RuntimeEnvironment.getApplication()

    /**
     * The launcher's main intent for MainActivity; the returned controller lets a test pause and
     * stop the activity.
     */
    private fun start() = Launch.start(Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name))

    @After
    fun releaseAll() {
        // toList copies the held claims first, so the loop stays valid if release drops a claim
        // from held.
        Claims.held.toList().forEach { it.release() }
    }

    /** Runs the service the last claim started, as the system does. */
    private fun <T : ForegroundService> run(kind: Class<T>): T {
        // Takes the next started-service intent and fails if the last claim started a different
        // kind.
        val intent = shadowOf(application).nextStartedService
        assertEquals(kind.name, intent.component!!.className)
        // Creates the service and delivers one start command (flags 0, start id 1), then returns
        // the instance so a test can read its type and notification.
        return Robolectric.buildService(kind, intent).create().startCommand(0, 1).get()
    }

    /**
     * Takes the latest "exact" log message that contains ": refused: " and returns the text after
     * that marker; null when no refusal was logged.
     */
    private fun refusal(): String? =
        ShadowLog.getLogsForTag("exact").map { it.msg }.lastOrNull { it.contains(": refused: ") }?.substringAfter(": refused: ")

    @Test
    fun aClaimStartsItsServiceInTheForegroundUntilReleased() {
        start()
        // Fine location is granted so the location claim passes its permission check.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var promoted: ForegroundClaim? = null
        val claim = ExtensionContext(application, "maps").foregroundService
            .claim("location", setOf("location"), "maps", onClaim = { promoted = it })!!
        val service = run(ForegroundService.Location::class.java)
        idle()
        assertEquals(claim, promoted)
        // 0x8 is FOREGROUND_SERVICE_TYPE_LOCATION.
        assertEquals(0x8, service.foregroundServiceType)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("exact.location", notification.channelId)
        assertEquals("Location", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Releasing the only claim takes the service out of the foreground and stops it.
        claim.release()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun claimsAreRefusedInTheCodesOrder() {
        val controller = start()
        // Two instances for the same extension: services' agent check returns false, and agent's
        // returns true and carries a refusal message.
        val services = ForegroundServices(application, "tools") { false }
        val agent = ForegroundServices(application, "tools") { true }.apply { refusing = "the agent lends no capture" }
        val consent = ForegroundPermit.Consent(Activity.RESULT_OK, Intent())

        // The declared-types check comes first, ahead of consent and permissions.
        assertNull(services.claim("capture", setOf("mediaProjection", "location"), "tools"))
        assertEquals("the app's lines declare no location type on the capture service", refusal())
        assertNull(agent.claim("capture", setOf("mediaProjection", "microphone"), "tools"))
        assertEquals("the agent lends no capture", refusal())
        assertNull(services.claim("capture", setOf("mediaProjection", "microphone"), "tools"))
        assertEquals("SecurityException: mediaProjection needs the consent's result", refusal())
        // With consent given, the next check is the microphone permission.
        assertNull(services.claim("capture", setOf("mediaProjection", "microphone"), "tools", consent))
        assertEquals("SecurityException: RECORD_AUDIO is not granted", refusal())
        assertNull(services.claim("location", setOf("location"), "tools"))
        assertEquals("SecurityException: ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is not granted", refusal())
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With coarse location granted and the activity sent to the background, only the
        // not-in-front check is left to refuse.
        controller.pause().stop()
        assertNull(services.claim("location", setOf("location"), "tools"))
        assertEquals("ForegroundServiceStartNotAllowedException: the app is not in front", refusal())
        // A permit lets a claim start while the app is not in front.
        assertNotNull(services.claim("location", setOf("location"), "tools", ForegroundPermit.Push))
        // The permitted claim starts the location service.
        assertEquals(ForegroundService.Location::class.java.name, shadowOf(application).nextStartedService.component!!.className)
    }

    @Test
    fun theServiceIsPromotedWithTheUnionOfItsClaimsTypes() {
        start()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val services = ForegroundServices(application, "studio") { false }
        val voice = services.claim("capture", setOf("microphone"), "studio")!!
        val service = run(ForegroundService.Capture::class.java)
        // 0x80 is FOREGROUND_SERVICE_TYPE_MICROPHONE.
        assertEquals(0x80, service.foregroundServiceType)
        val screen = services.claim("capture", setOf("mediaProjection"), "studio", ForegroundPermit.Consent(Activity.RESULT_OK, Intent()))!!
        // The running service is joined, not started again.
        assertNull(shadowOf(application).nextStartedService)
        // Adding mediaProjection (0x20) gives 0x80 | 0x20 = 0xA0.
        assertEquals(0xA0, service.foregroundServiceType)
        voice.release()
        // Releasing voice leaves only the mediaProjection type of the screen claim.
        assertEquals(0x20, service.foregroundServiceType)
        // types() replaces the claim's set, and the service is promoted again with microphone
        // added back.
        screen.types(setOf("mediaProjection", "microphone"))
        assertEquals(0xA0, service.foregroundServiceType)
        screen.release()
        // With its last claim released, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anAgentClaimOnlyReports() {
        start()
        var promoted = false
        lateinit var claim: ForegroundClaim
        // Collects what the app hands the engine while the block runs.
        val handed = handed {
            // No location permission: an agent claim is not checked for it.
            claim = ForegroundServices(application, "guide") { true }
                .claim("location", setOf("location"), "guide", onClaim = { promoted = true })!!
            idle()
            claim.release()
        }
        assertTrue(promoted)
        // An agent claim starts no service.
        assertNull(shadowOf(application).nextStartedService)
        val told = changed(handed, "exact-foreground-service:").map { JSONObject(it) }
        // Two notices: claimed is true at the claim and false at the release, and the first
        // carries the extension name and the notification text.
        assertEquals(listOf(true, false), told.map { it.getBoolean("claimed") })
        assertEquals("guide", told[0].getString("extension"))
        assertEquals("Location", told[0].getString("text"))
    }
}
