/*
 * Exercises the Files content provider both through the resolver and directly. It checks the
 * display name and size it reports for a file copied under filesDir/app/assets, the modes openFile
 * accepts or refuses, and its refusal of paths that climb out of the assets. It also checks
 * camera-capture URIs that cannot be opened, and a SHARE request that is answered with a
 * could-not-be-read message.
 */
package dev.exact.app

import android.net.Uri
import android.provider.OpenableColumns
import dev.exact.app.Records.answer
import dev.exact.app.Records.ask
import dev.exact.app.Records.record
import dev.exact.app.Records.replies
import dev.exact.app.Records.str
import dev.exact.canvas.Files
import dev.exact.canvas.Requests
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The files provider, with Files.kt's hidden literals left blank: it names and sizes the app's
 * shipped files, opens them only for an empty mode, and cannot build a URI for a path.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shipped/assets part of this path maps onto the assets/notes.txt file that ship() writes.
     */
    private val uri = Uri.parse("content://com.wondertodo.app.exact.files/shipped/assets/notes.txt")

    private fun ship() {
        // The engine stand-in names no asset root, so the app's own copy under files/app is it.
        File(context.filesDir, "app/assets").mkdirs()
        File(context.filesDir, "app/assets/notes.txt").writeText("hello")
    }

    /**
     * Gets the provider instance itself so openFile can be called with a chosen mode; the cast
     * throws if another provider holds the authority.
     */
    private fun provider() = context.contentResolver.acquireContentProviderClient(uri.authority!!)!!.localContentProvider as Files

    @Test
    fun theProviderNamesAndSizesShippedFiles() {
        ship()
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("notes.txt", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // "hello" is 5 bytes.
            assertEquals(5L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun itOpensFilesOnlyForTheBlankMode() {
        ship()
        // Mode "r" is refused with SecurityException.
        assertThrows(SecurityException::class.java) { provider().openFile(uri, "r") }
        provider().openFile(uri, "").use { assertEquals(5L, it.statSize) }
        // Nothing outside the shipped assets.
        assertThrows(FileNotFoundException::class.java) {
            // The two ".." segments would lead outside assets, so the file is reported as not
            // found.
            provider().openFile(Uri.parse("content://com.wondertodo.app.exact.files/shipped/assets/../../x"), "")
        }
    }

    @Test
    fun cameraCapturesCannotBeOpened() {
        val capture = with(Files) { context.capture("shot.jpg") }!!
        // The URI from capture cannot be opened through the provider, even for reading.
        assertThrows(FileNotFoundException::class.java) { provider().openFile(capture.uri, "r") }
        with(Files) { context.endCapture(capture) }
    }

    @Test
    fun aShareOfAFileIsAnsweredThatItCannotBeRead() {
        ship()
        Launch.start(Records.launch())
        // No content URI is built for the asset path, so the share has nothing to attach.
        assertNull(with(Files) { context.uri("assets/notes.txt") })
        val replies = replies { ask(record(Requests.SHARE, 6, intArrayOf(2), str(""), str("look"), str(""), str("assets/notes.txt"))) }
        // The answer for request 6 begins with the path, followed by the reason.
        assertTrue((answer(replies, 6) as String).startsWith("assets/notes.txt could not be read"))
    }
}
