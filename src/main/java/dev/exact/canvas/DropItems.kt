/*
 * Turns a drag-and-drop ClipData into content URIs, text and at most one link, then copies those
 * URIs into local files and reports the outcome as JSON. read sorts the clip first. copy then runs
 * separately with a ContentResolver and a target folder. Its returned paths go into json along
 * with the text and url kept by read. Folders and unreadable items never stop the loop; they are
 * reported through the fault callback and left out of the paths.
 */
package dev.exact.canvas

import android.content.ClipData
import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a drop brought in, sorted by what each item is.
 *
 *  - files: content:// items, kept uncopied until [copy] is asked for them.
 *  - text: the dropped text items, joined by newlines.
 *  - url: the first dropped item that is a link, empty when nothing dropped is one.
 */
internal data class DropItems(val files: List<Uri>, val text: String, val url: String) {
	/**
	 * Output looks like {"paths":[...],"text":"...","url":"..."}; paths come from copy rather than
	 * files, so skipped items are simply absent.
	 */
	fun json(paths: List<String>) = JSONObject().put("paths", JSONArray(paths))
		.put("text", text).put("url", url).toString()

	internal companion object {
		// The shrunk build lost this pattern; any scheme://… text counts as a link.
		private val LINK = Regex("[A-Za-z][A-Za-z0-9+.-]*://\\S+")

		/**
		 * Copies each file into its own numbered folder under dir and returns the paths written.
		 * Folders and items that cannot be read are reported through fault and left out.
		 */
		fun copy(resolver: ContentResolver, dir: File, files: List<Uri>, fault: (String) -> Unit): List<String> {
			val paths = ArrayList<String>()
			for ((index, item) in files.withIndex()) {
				// Each item gets its own folder named by its position, e.g. the third item goes
				// under dir/2, so equal display names cannot collide.
				val tray = File(dir, index.toString())
				val path = try {
					if (resolver.getType(item) == DocumentsContract.Document.MIME_TYPE_DIR) {
						fault("drop: a folder was left out: a drop takes files")
						null
					} else {
						// A false answer from mkdirs throws into the catch below, which reports
						// the item and skips it.
						if (!tray.mkdirs())
							throw IOException("could not make the drop's folder")
						val target = File(tray, FilePicker.displayName(resolver, item, index))
						resolver.openInputStream(item).use { input ->
							if (input == null)
								throw IOException("no stream for the item")
							with(Files) { target.output() }.use {
								input.copyTo(it)
							}
						}
						target.absolutePath
					}
				} catch (e: Exception) {
					// Removes whatever was written for this item, so a failed copy leaves no
					// partial file behind.
					tray.deleteRecursively()
					val message = e.message ?: e.javaClass.simpleName
					fault("drop: an item could not be read: $message, so the drop leaves it out")
					null
				}
				if (path != null)
					paths.add(path)
			}
			return paths
		}

		/**
		 * Sorts a clip's items into content files, text and the first link. A text item whose
		 * part after the first line break is a link gives that link; the line before it stays
		 * as text.
		 */
		fun read(data: ClipData): DropItems {
			val files = ArrayList<Uri>()
			val lines = ArrayList<String>()
			var link = ""
			for (i in 0 until data.itemCount) {
				val item = data.getItemAt(i)
				val uri = item.uri
				if (uri != null) {
					// The scheme is compared in lower case; any URI that is neither content nor
					// file counts as the link, but only the first is kept.
					when (uri.scheme?.lowercase()) {
						ContentResolver.SCHEME_CONTENT -> files.add(uri)
						// file:// items are left out.
						"file" -> {}
						else -> if (link.isEmpty()) link = uri.toString()
					}
				}
				val raw = item.text
				if (raw != null) {
					val text = raw.toString()
					val last = text.substringAfter('\n')
					if (link.isEmpty() && LINK.matches(last)) {
						// Empty when there is no line break, so a bare single-line link adds no
						// text line.
						val title = text.substringBefore('\n', "").ifEmpty { null }
						if (title != null)
							lines.add(title)
						link = last
					} else
						lines.add(text)
				}
			}
			return DropItems(files, lines.joinToString("\n"), link)
		}
	}
}
