/*
 * Tests the FILES path: Records.ask hands MainActivity a FILES record, and the app starts a picker
 * for a result. The picked content is then copied, on a thread named exact-file-picker, into its
 * own folder under cacheDir/exact-picker, and a JSON answer for the request id comes back through
 * ExtrasEngine.handed. Further tests check PickerImports' folder layout and the cleanup done at
 * startup. They also check how FilePicker.intent chooses between the photo picker and the document
 * picker from the types, extensions and two flags. FilePicker's staging state is static, so it is
 * cleared by reflection before each test.
 */
package dev.exact.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import dev.exact.app.ExtrasEngine.answers
import dev.exact.app.Records.ask
import dev.exact.app.ExtrasEngine.handed
import dev.exact.app.ExtrasEngine.idle
import dev.exact.app.Records.record
import dev.exact.app.Records.str
import dev.exact.canvas.FilePicker
import dev.exact.canvas.PickerImports
import dev.exact.canvas.Requests
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The engine's FILES request opens the system picker, stages what was picked and is answered once. */
@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    /**
     * A getter, so each read returns the application of the environment now running.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // The staging area is made once a process; each test runs as a fresh process would.
        FilePicker::class.java.getDeclaredField("imports").apply { isAccessible = true }.set(FilePicker, null)
    }

    private fun start() = Launch.start(Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name))

    /** A FILES record: an unread word, the several-files flag, then the types. */
    private fun files(id: Int, multiple: Boolean, vararg types: String) =
        record(Requests.FILES, id, intArrayOf(0, if (multiple) 1 else 0, types.size), *types.map { str(it) }.toTypedArray())

    @Test
    fun aPickFallsBackToTheDocumentPickerAndIsStagedAndAnsweredOnce() {
        // No photo picker here; a document picker is installed.
        val documents = ComponentName("com.example.documents", "com.example.documents.Open")
        shadowOf(application.packageManager).addActivityIfNotPresent(documents)
        // The filter matches the openable OPEN_DOCUMENT intent the app builds, so resolution finds
        // this activity.
        shadowOf(application.packageManager).addIntentFilterForActivity(
            documents,
            IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") },
        )
        val activity = start().get()
        // With this on, starting an intent that no installed activity can handle throws rather
        // than passing silently.
        shadowOf(application).checkActivities(true)
        val picked = Uri.parse("content://com.example.documents/photo.png")
        // The resolver returns these three bytes for the picked URI, and the staged copy must
        // match them.
        shadowOf(application.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val handed = handed {
            ask(files(8, false, "image/*"))
            // The started intent is taken so that receiveResult can route the result back to the
            // activity that asked for it.
            val opened = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.intent.action)
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, Intent().setData(picked))
            // Joins every copy thread by name, waiting up to 5 s each, so the copy has finished
            // before idle runs; a thread that already ended returns at once.
            Thread.getAllStackTraces().keys.filter { it.name == "exact-file-picker" }.forEach { it.join(5000) }
            idle()
        }
        val answers = answers(handed, 8)
        // A single answer for id 8 is what shows the request was answered only once.
        assertEquals(1, answers.size)
        // The answer is a JSON array in string form, and its first object names the staged path.
        val entry = JSONArray(answers[0] as String).getJSONObject(0)
        val staged = File(entry.getString("path"))
        // The path has the shape exact-picker/exact-picked-…/file, so the grandparent is the
        // staging root under cacheDir.
        assertEquals(File(activity.cacheDir, "exact-picker"), staged.parentFile.parentFile)
        assertTrue(staged.parentFile.name.startsWith("exact-picked-"))
        assertArrayEquals(byteArrayOf(1, 2, 3), staged.readBytes())
    }

    @Test
    fun stagingIsCleanedAtStartAndEachImportHasItsOwnFolder() {
        val leftover = File(application.cacheDir, "exact-picker/exact-picked-old/x.png")
        leftover.parentFile.mkdirs()
        leftover.writeText("old")
        start()
        // Starting the activity removes staging left over from an earlier run.
        assertFalse(leftover.exists())
        val imports = PickerImports(application.cacheDir)
        val one = imports.stage()
        val two = imports.stage()
        // Two stage calls return different folders, both directly under exact-picker.
        assertNotEquals(one, two)
        assertEquals(listOf("exact-picker", "exact-picker"), listOf(one.parentFile.name, two.parentFile.name))
        assertTrue(one.name.startsWith("exact-picked-") && two.name.startsWith("exact-picked-"))
    }

    @Test
    fun theFilterOfTypesAndExtensionsShapesThePickerIntent() {
        // Images and videos alone go to the photo picker, with its own cap for several.
        val media = FilePicker.intent(listOf("image/*", " VIDEO/* "), true, true)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, media.action)
        assertEquals(null, media.type)
        // When several files are allowed, the photo picker is given the platform's own maximum.
        assertEquals(MediaStore.getPickImagesMaxLimit(), media.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // Anything else, or no photo picker, goes to the document picker; extensions become types.
        val documents = FilePicker.intent(listOf(".pdf", "text/plain"), false, true)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.action)
        assertEquals("*/*", documents.type)
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val one = FilePicker.intent(listOf("image/*"), true, false)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, one.action)
        // With one type, it becomes the intent's type directly.
        assertEquals("image/*", one.type)
        assertTrue(one.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // An unknown extension accepts any type.
        assertEquals("*/*", FilePicker.intent(listOf(".nosuchext", "text/plain"), false, true).type)
        assertFalse(FilePicker.intent(listOf(".nosuchext", "text/plain"), false, true).hasExtra(Intent.EXTRA_MIME_TYPES))
    }
}
