/*
 * Serves app files to other apps through content URIs with two kinds of path: "capture" paths name
 * a file made ahead of time in its own random folder under the cache, and the other paths open app
 * or shipped asset files for reading. openFile and query both split the URI with parts(), then
 * pass capture paths to captured() and the rest to read(). query opens the same descriptor only to
 * learn its size. capture() makes the folder, the empty file and its URI; endCapture() revokes
 * grants and then deletes that folder. uri() builds a read URI only after read() has opened its
 * target.
 */
package dev.exact.canvas

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.UUID

class Files : ContentProvider() {
	/**
	 * Pairs the file on disk with the URI that names it, because endCapture needs both the URI to
	 * revoke and the folder to delete.
	 */
	class Capture(val file: File, val uri: Uri)

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

	/**
	 * The type depends only on the extension of the last path segment, so the file itself is never
	 * opened here.
	 */
	override fun getType(uri: Uri) = uri.lastPathSegment.orEmpty().type()

	override fun insert(uri: Uri, values: ContentValues?): Nothing? = throw UnsupportedOperationException()

	override fun onCreate() = true

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
		// Before the provider is attached, context is null, and that case is reported as a missing
		// file.
		val context = context ?: throw FileNotFoundException()
		val parts = uri.parts()
		if (parts.firstOrNull() == CAPTURE) {
			// A caller from another process that asks to read and write must also hold a read
			// grant on this URI. The app's own uid skips this check.
			if ('r' in mode && 'w' in mode && Binder.getCallingUid() != Process.myUid() && context.checkCallingUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) throw SecurityException("$mode needs a read grant as well as a write grant")
			return context.captured(parts, mode) ?: throw FileNotFoundException()
		}
		if (mode.isNotEmpty()) throw SecurityException("the app's files are shared for reading only")
		return context.read(parts) ?: throw FileNotFoundException()
	}

	/**
	 * The size comes from the descriptor that openFile would return; `use` closes it right away. A
	 * path that cannot be opened throws instead of returning an empty cursor.
	 */
	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
		val context = context ?: throw FileNotFoundException()
		val parts = uri.parts()
		val size = when {
			parts.firstOrNull() == CAPTURE -> context.captured(parts, "")
			else -> context.read(parts)
		}?.use { it.statSize } ?: throw FileNotFoundException()
		// Only DISPLAY_NAME and SIZE are served, and any other requested column is dropped. A null
		// projection gets both columns.
		val columns = projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }?.toTypedArray() ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
		// A non-empty "name" query parameter, which uri() adds, takes precedence over the last
		// path segment as the display name.
		val name = uri.getQueryParameter(NAME)?.takeIf(String::isNotEmpty) ?: parts.lastOrNull()
		return MatrixCursor(columns, 1).apply {
			// Values follow the filtered column order; for example, [SIZE, "_id", DISPLAY_NAME]
			// gives the row [size, name].
			addRow(columns.map { if (it == OpenableColumns.SIZE) size else name })
		}
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()

	companion object {
		private const val APP = "app"
		private const val CAPTURE = "capture"
		private const val NAME = "name"
		private const val SHIPPED = "shipped"
		private val MODES = setOf("", "", "", "", "", "")
		private val ROOTS = setOf("data", "cache", "tmp")

		private fun Context.authority() = "$packageName.exact.files"

		@Throws(FileNotFoundException::class)
		private fun Context.captured(parts: List<String>, mode: String): ParcelFileDescriptor? {
			if (parts.size != 3 || !parts.named() || mode !in MODES) return null
			val file = File(File(captures(), parts[1]), parts[2])
			if (!file.regular()) return null
			// Captured files already exist, so the mode may never create one.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) and ParcelFileDescriptor.MODE_CREATE.inv())
		}

		// Needs at least two segments, each non-empty, not "." or "..", and free of "/" and NUL,
		// so the joined segments stay below their root.
		private fun List<String>.named() = size >= 2 && all { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\u0000' !in it }

		private fun Uri.parts(): List<String> {
			val path = encodedPath ?: return emptyList()
			// A trailing slash or an empty segment rejects the whole path, so it cannot collapse
			// into fewer segments. named() then refuses the empty list.
			if (path.endsWith("/") || "//" in path) return emptyList()
			return pathSegments
		}

		// Only two roots are readable: app/<data|cache|tmp>/..., which becomes an "app:/..." path,
		// and shipped/assets/..., which resolves under the assets folder. For example,
		// app/cache/a.png becomes "app:/cache/a.png"; any other first segment gives null.
		private fun Context.read(parts: List<String>): ParcelFileDescriptor? {
			if (!parts.named()) return null
			when (parts[0]) {
				APP -> if (parts[1] in ROOTS) return Native.openApp("app:/${parts.drop(1).joinToString("/")}")
				SHIPPED -> if (parts[1] == "assets") return shipped(parts.drop(2))?.let {
					try {
						// A file that cannot be opened after the check gives null rather than an
						// exception.
						ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)
					} catch (error: FileNotFoundException) {
						null
					}
				}
			}
			return null
		}

		// Links are not followed, so a link that points at a regular file still fails this check.
		fun File.regular() = java.nio.file.Files.isRegularFile(toPath(), LinkOption.NOFOLLOW_LINKS)

		private fun Context.shipped(parts: List<String>): File? {
			try {
				// The assets folder must be a real directory, not a link. It is made canonical so
				// the prefix test below compares resolved paths.
				val root = File(AssetRoot.INSTANCE.of(this), "assets").takeIf { java.nio.file.Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS) }?.canonicalFile ?: return null
				val file = File(root, parts.joinToString("/")).canonicalFile
				// The resolved file must sit strictly below root plus the separator. For root
				// /x/assets, both /x/assets itself and /x/assets2/a are rejected.
				return file.takeIf { it.path.startsWith(root.path + File.separator) && it.regular() }
			} catch (error: IOException) {
				return null
			}
		}

		// A fresh random folder per capture lets two captures share a file name. If mkdirs or
		// createNewFile reports false, the result is null.
		fun Context.capture(name: String): Capture? {
			val basket = UUID.randomUUID().toString()
			val file = File(File(captures(), basket), name)
			try {
				if (!file.parentFile.mkdirs()) return null
				if (!file.createNewFile()) return null
			} catch (error: IOException) {
				return null
			}
			// The URI path capture/<folder>/<name> is the shape captured() accepts, and name goes
			// in as one encoded segment.
			return Capture(file, Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority()).appendPath(CAPTURE).appendPath(basket).appendPath(name).build()!!)
		}

		fun Context.captures() = File(cacheDir, "exact.camera-app")

		fun Context.endCapture(capture: Capture) {
			// Grants are revoked before the files are deleted, so no outside grant remains while
			// the folder is being removed.
			revoke(capture)
			// Removes only this capture's own directory inside the captures root.
			capture.file.parentFile?.removeTree()
		}

		// Truncates unless append is set, and passes NOFOLLOW_LINKS so a link at the path is not
		// followed.
		fun File.output(append: Boolean = false) = java.nio.file.Files.newOutputStream(toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, if (append) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)!!

		// Deletes the tree bottom-up, skipping entries that cannot be removed.
		fun File.removeTree() {
			// Deletion errors are swallowed so that one stuck entry does not stop the walk.
			fun remove(path: Path) {
				try {
					java.nio.file.Files.deleteIfExists(path)
				} catch (error: IOException) {}
			}

			try {
				// Files are deleted when visited and folders after their contents, so each folder
				// is already empty when its turn comes. Entries that fail to be visited are still
				// tried.
				java.nio.file.Files.walkFileTree(toPath(), object : SimpleFileVisitor<Path>() {
					override fun postVisitDirectory(path: Path, error: IOException?): FileVisitResult {
						remove(path)
						return FileVisitResult.CONTINUE
					}

					override fun visitFile(path: Path, attributes: BasicFileAttributes): FileVisitResult {
						remove(path)
						return FileVisitResult.CONTINUE
					}

					override fun visitFileFailed(path: Path, error: IOException): FileVisitResult {
						remove(path)
						return FileVisitResult.CONTINUE
					}
				})
			} catch (error: IOException) {}
		}

		// Revokes both read and write grants on this URI.
		fun Context.revoke(capture: Capture) = revokeUriPermission(capture.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

		fun String.type(): String {
			// The extension is lowercased with Locale.ROOT, so "PHOTO.JPG" maps like "photo.jpg".
			// An unknown extension falls back to application/octet-stream.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: "application/octet-stream"
		}

		fun File.type() = name.type()

		@Throws(IOException::class)
		fun File.write(bytes: ByteArray, append: Boolean = false) = output(append).use { it.write(bytes) }

		// Returns null unless read() can open the path; the descriptor is closed at once. The name
		// parameter is added only when it differs from the last segment.
		fun Context.uri(path: String, name: String? = null): Uri? {
			val parts = if (path.startsWith("app:/")) listOf(APP) + path.removePrefix("app:/").split(*charArrayOf()) else listOf(SHIPPED) + path.split(*charArrayOf())
			val descriptor = read(parts) ?: return null
			descriptor.close()
			val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority())
			for (part in parts) uri.appendPath(part)
			if (!name.isNullOrEmpty() && name != parts.lastOrNull()) uri.appendQueryParameter(NAME, name)
			return uri.build()
		}
	}
}
