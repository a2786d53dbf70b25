/*
 * Checks how share intents become the JSON share handed to the engine. SharedFiles plays another
 * app's provider: it serves files written under the app's files directory, and the first path
 * segment decides whether it reports a name and type or fails to open. send builds SEND or
 * SEND_MULTIPLE intents addressed to MainActivity. heldOpen scans /proc/self/fd to see whether a
 * file is open in this process. One test launches with a share and checks that the file is already
 * open; the others call Shares.request directly and inspect the title, the joined text, each
 * file's name, type, size and descriptor path, and the dropped count.
 */
package dev.exact.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import dev.exact.canvas.Shares
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A SEND or SEND_MULTIPLE to the activity becomes the share the engine is handed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSharedDescriptor::class])
class SharesTest {
    /** Another app's files: `named/<file>` reports a display name, `plain/<file>` none, `gone/<file>` can't be opened. */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only named/ paths report a MIME type; plain/ gets null.
         */
        override fun getType(uri: Uri): String? = if (uri.pathSegments[0] == "named") "image/png" else null
        /**
         * A null cursor gives no display name, so the share falls back to the last path segment.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? =
            if (uri.pathSegments[0] != "named") null
            else MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("Holiday.png")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // A gone/ path fails the way an unreadable stream does, before any file is touched.
            if (uri.pathSegments[0] == "gone") throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(file(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        const val AUTHORITY = "com.example.shared"

        /**
         * Each file holds "shared <name>", so its size is known: "shared a.png" is 12 bytes.
         */
        fun file(name: String): File =
            File(RuntimeEnvironment.getApplication().filesDir, "shared-$name").apply { if (!exists()) writeText("shared $name") }
    }

    private fun uri(path: String) = Uri.parse("content://$AUTHORITY/$path")

    /**
     * One stream goes in EXTRA_STREAM as a single Uri under SEND; two or more go as a list under
     * SEND_MULTIPLE; with none, the extra is left out.
     */
    private fun send(vararg streams: Uri): Intent {
        val intent = Intent(if (streams.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .setClassName("com.wondertodo.app", MainActivity::class.java.name)
            .setType("image/*")
        if (streams.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*streams))
        else if (streams.size == 1) intent.putExtra(Intent.EXTRA_STREAM, streams[0])
        return intent
    }

    /** The files this process holds open, by the descriptor's link target. */
    private fun heldOpen(file: File): Boolean =
        File("/proc/self/fd").listFiles().orEmpty().any {
            // An entry can close or become unreadable between listing and reading; such entries
            // count as not matching.
            runCatching { Files.readSymbolicLink(it.toPath()).toString() == file.canonicalPath }.getOrDefault(false)
        }

    @Test
    fun aSharedFileIsHeldOpenForTheEngineFromTheStart() {
        Robolectric.setupContentProvider(SharedFiles::class.java, AUTHORITY)
        val shared = file("start.png")
        // The file is not open before the share arrives, so the later check shows that the launch
        // opened it.
        assertFalse(heldOpen(shared))
        Launch.start(send(uri("named/start.png")).putExtra(Intent.EXTRA_TEXT, "look"))
        assertTrue(heldOpen(shared))
    }

    @Test
    fun theShareCarriesTheTargetTitleTextAndNamedFiles() {
        Robolectric.setupContentProvider(SharedFiles::class.java, AUTHORITY)
        // The activity is launched plainly; the share intent then goes straight to Shares.request
        // with this activity.
        val activity = Launch.start(Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name)).get()
        val intent = send(uri("named/a.png"), uri("plain/b.txt"))
            .putExtra(Intent.EXTRA_TITLE, "Trip")
            .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, arrayListOf<CharSequence>("one", "", "two"))
        val json = JSONObject(Shares.INSTANCE.request(activity, intent)!!)
        // The target's params declare a files entry named "files".
        assertEquals("files", json.getJSONObject("target").getJSONObject("params").getJSONArray("files").getJSONObject(0).getString("name"))
        val share = json.getJSONObject("share")
        assertEquals("Trip", share.getString("title"))
        // Text entries are joined with a newline, and the empty one is skipped.
        assertEquals("one\ntwo", share.getString("text"))
        val files = share.getJSONArray("files")
        // The provider's display name and type; else the last path segment, and no wildcard type.
        assertEquals("Holiday.png", files.getJSONObject(0).getString("name"))
        assertEquals("image/png", files.getJSONObject(0).getString("type"))
        assertEquals("b.txt", files.getJSONObject(1).getString("name"))
        assertFalse(files.getJSONObject(1).has("type"))
        // Size is the file's length: "shared a.png" is 12 bytes.
        assertEquals("shared a.png".length.toLong(), files.getJSONObject(0).getLong("size"))
        // The path names an open descriptor of this process, not the provider's URI.
        assertTrue(files.getJSONObject(0).getString("path").matches(Regex("/proc/self/fd/\\d+")))
        // There is no dropped object when every stream was read.
        assertFalse(share.has("dropped"))
    }

    @Test
    fun unreadableAndNonContentStreamsAreCountedAsDropped() {
        Robolectric.setupContentProvider(SharedFiles::class.java, AUTHORITY)
        val activity = Launch.start(Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name)).get()
        // The gone/ stream fails to open and the file: Uri is not content, so only plain/z.png is
        // kept.
        val intent = send(uri("gone/x.png"), Uri.fromFile(file("y.png")), uri("plain/z.png"))
        val share = JSONObject(Shares.INSTANCE.request(activity, intent)!!).getJSONObject("share")
        assertEquals(1, share.getJSONArray("files").length())
        // dropped counts the two streams that were not kept.
        assertEquals(2, share.getJSONObject("dropped").getInt("files"))
    }
}
