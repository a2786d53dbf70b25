/*
 * Runs a pick-and-stage flow. It builds a picker intent from a filter of MIME types and
 * extensions, then starts it through Extensions.start. When the photo picker is reported as not
 * found, it retries once with the document picker. It turns the result into distinct URIs and
 * opens a stream for each. It then copies each stream into its own staging directory on a
 * background thread, converting HEIC/HEIF to JPEG when only JPEG was asked for. Callers get a JSON
 * array manifest, null when nothing was chosen, or a string starting with "file picker: "; the
 * streams returned by open are owned by copy, which always closes them.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Objects
import org.json.JSONArray
import org.json.JSONObject

/** Launches the system photo or document picker and copies the chosen files into staging directories. */
object FilePicker {
  /**
   * Passed to onResult just before the document picker is relaunched, so a caller can receive this
   * message and later the final outcome.
   */
  const val FALLBACK = "file picker: photo picker unavailable; using document picker"

  /**
   * Set by start on its first call and returned unchanged by every later call.
   */
  private var imports: PickerImports? = null

  /**
   * onResult is called on the main thread for picks that were copied, and directly from the picker
   * callbacks otherwise.
   */
  fun show(context: Context, types: List<String>, multiple: Boolean, onResult: (String?) -> Unit) {
    val appContext = context.applicationContext
    val main = Handler(Looper.getMainLooper())

    // A local function so the error callback can relaunch itself; the retry builds an
    // ACTION_OPEN_DOCUMENT intent, which the fallback condition never matches, so at most one
    // retry happens.
    fun launch(allowPhotoPicker: Boolean) {
      val request = intent(types, multiple, allowPhotoPicker)
      Extensions.start(
        request,
        { message ->
          // A photo picker that cannot be found is retried once with the document picker.
          if (request.action == MediaStore.ACTION_PICK_IMAGES && message == "NotFoundError") {
            onResult(FALLBACK)
            launch(false)
          } else {
            onResult("file picker: " + message)
          }
        },
        { resultCode, data -> onPickResult(multiple, onResult, appContext, types, main, resultCode, data) },
      )
    }

    // The system Photo Picker is tried on Android 13+ or with SDK extension 2 on Android 11;
    // elsewhere the document picker is used directly.
    val tryPhotoPicker =
      Build.VERSION.SDK_INT >= 33 ||
        SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
    // Intent construction or the launch itself can throw; that is reported as a failure message
    // instead of propagating.
    try {
      launch(tryPhotoPicker)
    } catch (e: RuntimeException) {
      onResult(failure(e))
    }
  }

  /** A finished pick: the chosen files are copied off the main thread and reported on it. */
  @JvmStatic
  fun onPickResult(
    multiple: Boolean,
    onResult: (String?) -> Unit,
    appContext: Context,
    types: List<String>,
    main: Handler,
    resultCode: Int,
    data: Intent?,
  ): Any {
    val uris: List<Uri> = chosen(resultCode, data, multiple)
    // A cancelled or empty pick reports null rather than an empty manifest.
    if (uris.isEmpty()) {
      onResult(null)
    } else {
      try {
        // Copy off the main thread; the result is delivered back on it.
        val staging = start(appContext)
        Thread(
          {
            val result =
              try {
                // Each opened source is given its own directory from stage(), and copy
                // closes every stream whatever happens.
                copy(open(appContext.contentResolver, uris), types, staging::stage)
              } catch (e: Exception) {
                failure(e)
              }
            main.post { onResult(result) }
          },
          "exact-file-picker",
        ).start()
      } catch (e: Exception) {
        onResult(failure(e))
      }
    }
    return Unit
  }

  /** Lazily creates the shared [PickerImports] staging area in the cache directory. */
  fun start(context: Context): PickerImports {
    return imports
      ?: PickerImports(Objects.requireNonNull(context.cacheDir))
        .also { imports = it }
  }

  /**
   * Resolve the MIME filter and build the picker intent:
   * - only image/video filters → the system Photo Picker intent (bulk requests capped);
   * - otherwise an `ACTION_OPEN_DOCUMENT` intent, with HEIC/HEIF dropped from the MIME types when
   *   a JPEG is requested and HEIC is converted to it.
   */
  fun intent(types: List<String>, multiple: Boolean, allowPhotoPicker: Boolean): Intent {
    val mimes = mimeTypes(types)
    val imageOrVideoOnly = mimes.isNotEmpty() && mimes.all { it == "image/*" || it == "video/*" }
    return if (allowPhotoPicker && imageOrVideoOnly) {
      Intent(MediaStore.ACTION_PICK_IMAGES).apply {
        // One media kind is directly expressible; image-plus-video leaves the type unset.
        type = if (mimes.size == 1) mimes[0] else null
        if (multiple) {
          putExtra(
            MediaStore.EXTRA_PICK_IMAGES_MAX,
            if (Build.VERSION.SDK_INT >= 33) MediaStore.getPickImagesMaxLimit() else 100,
          )
        }
      }
    } else {
      val effective =
        if (convertsHeic(types)) (mimes - listOf("image/heic", "image/heif")).distinct() else mimes
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = if (effective.size == 1 && "*/*" !in effective) effective[0] else "*/*"
        if (effective.size > 1 && "*/*" !in effective) {
          putExtra(Intent.EXTRA_MIME_TYPES, effective.toTypedArray())
        }
        // Always set, so a single pick explicitly passes false.
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
      }
    }
  }

  /** The distinct URIs of a picker result: every clip-data entry when [multiple], else only the first. */
  fun chosen(resultCode: Int, data: Intent?, multiple: Boolean): List<Uri> {
    if (resultCode != Activity.RESULT_OK || data == null) return emptyList()
    // Clip data is preferred over the single data URI, because multi-select results arrive there.
    val uris =
      data.clipData?.let { clip ->
        List(clip.itemCount) { clip.getItemAt(it).uri }
      } ?: data.data?.let { listOf(it) }.orEmpty()
    val unique = uris.distinct()
    // In single mode, three returned URIs become just the first one.
    return if (multiple) unique else unique.take(1)
  }

  /**
   * Synchronous variant on the caller's thread: with an empty filter there is no HEIC conversion
   * and an empty extension map, and each URI gets a new "exact-picked-" temporary directory under
   * parent.
   */
  fun copy(resolver: ContentResolver, parent: File, uris: List<Uri>): String {
    return try {
      copy(open(resolver, uris), emptyList()) {
        java.nio.file.Files.createTempDirectory(parent.toPath(), "exact-picked-").toFile()
      }
    } catch (e: Exception) {
      failure(e)
    }
  }

  /** A one-line failure message, using the exception's class name when it has no message. */
  private fun failure(e: Exception): String =
    "file picker: " + (e.message ?: e::class.java.simpleName)

  /** Opens a stream for every URI, with its display name and MIME type. */
  @Throws(IOException::class)
  private fun open(resolver: ContentResolver, uris: List<Uri>): List<Source> {
    // Returned streams stay open; the caller owns them.
    val opened = ArrayList<Source>()
    try {
      uris.forEachIndexed { index, uri ->
        val name = displayName(resolver, uri, index)
        // The provider type, falling back to one derived from the name's extension.
        val resolved =
          resolver.getType(uri)?.takeIf { !it.isBlank() }
            ?: name.substringAfterLast('.', "").lowercase().let(
              MimeTypeMap.getSingleton()::getMimeTypeFromExtension,
            )
        val input = resolver.openInputStream(uri) ?: throw IOException("no stream for the chosen file")
        opened.add(Source(name = name, mime = resolved, input = input))
      }
    } catch (e: Exception) {
      // Close whatever was opened before the failure.
      opened.forEach { runCatching { it.input.close() } }
      // Rethrown after cleanup so the caller turns it into a failure message.
      throw e
    }
    return opened
  }

  /** The filter as MIME types: trimmed, lower-cased, extensions mapped (unknown ones to any type), distinct. */
  fun mimeTypes(types: List<String>): List<String> =
    types
      .map { type ->
        val normalized = type.trim().lowercase(Locale.ROOT)
        if (normalized.startsWith('.')) {
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalized.drop(1)) ?: "*/*"
        } else {
          normalized
        }
      }
      .filter { it.isNotEmpty() }
      .distinct()

  /** A safe file name for the picked item: the provider's last path segment, or `file-<index>`. */
  fun displayName(resolver: ContentResolver, uri: Uri, index: Int): String {
    val reported =
      try {
        // A failing query, no cursor or no row all yield null, leading to the index-based name.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
          if (cursor.moveToFirst()) cursor.getString(0) else null
        }
      } catch (e: Exception) {
        null
      }
    // Keep only the last path segment and drop NULs, so the name cannot leave its directory.
    val safe =
      reported
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.replace("\u0000", "")
        ?.takeIf { !it.isBlank() && it != "." && it != ".." }
    // For example, "a/b/x.png" becomes "x.png", while ".." at index 2 becomes "file-2".
    return safe ?: "file-$index"
  }

  /** Whether HEIC/HEIF picks are converted: JPEG is accepted while no filter accepts HEIC itself. */
  private fun convertsHeic(types: List<String>): Boolean =
    "image/jpeg" in mimeTypes(types) &&
      types.none {
        it.trim().lowercase(Locale.ROOT) in
          listOf("*/*", "image/*", "image/heic", "image/heif", ".heic", ".heif")
      }

  /**
   * Stream each opened source into its own staging directory, converting HEIC/HEIF to JPEG when
   * [convertsHeic], and return the JSON manifest; on failure the staged directories are deleted.
   * Every source stream is closed either way.
   */
  private fun copy(sources: List<Source>, types: List<String>, stage: () -> File): String {
    // Holds only the directories created so far, so cleanup removes exactly what this call staged.
    val staged = ArrayList<File>()
    val manifest = JSONArray()
    try {
      for (source in sources) {
        val dir = stage()
        staged.add(dir)
        val name = source.name
        var mime = source.mime
        // Written under a temporary name, so the display name never decides the on-disk path.
        var file = File.createTempFile("source-", null, dir)
        source.input.use { input ->
          with(Files) { file.output() }.use { output -> input.copyTo(output) }
        }
        // Conversion depends on the resolved MIME type being exactly image/heic or image/heif, not
        // on the display name.
        val converted = mime in listOf("image/heic", "image/heif") && convertsHeic(types)
        if (converted) {
          val jpeg = File.createTempFile("converted-", ".jpg", dir)
          transcode(file, jpeg)
          // The original is removed, so the directory holds only the JPEG.
          file.delete()
          mime = "image/jpeg"
          file = jpeg
        }
        // The MIME type of every extension filter, keyed by the filter.
        val extensions = JSONObject()
        // Built from types alone, so every manifest entry carries the same map.
        types
          .map { it.trim().lowercase(Locale.ROOT) }
          .filter { it.startsWith('.') }
          .forEach { extension ->
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.drop(1))?.let {
              extensions.put(extension, it)
            }
          }
        // "name" keeps the display name even after conversion, so "name_type" can differ from
        // "type", while "extension" follows the final MIME type.
        manifest.put(
          JSONObject()
            .put("path", file.absolutePath)
            .put("name", name)
            .put("type", mime ?: JSONObject.NULL)
            .put("extensions", extensions)
            .put("converted", converted)
            .put(
              "name_type",
              MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
                ?: JSONObject.NULL,
            )
            .put(
              "extension",
              mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: JSONObject.NULL,
            ),
        )
      }
      return manifest.toString()
    } catch (e: OutOfMemoryError) {
      staged.forEach { it.deleteRecursively() }
      return "file picker: image decode did not fit in memory"
    } catch (e: Exception) {
      staged.forEach { it.deleteRecursively() }
      return failure(e)
    } finally {
      // Also closes the streams of sources the loop never reached after an earlier failure.
      sources.forEach { runCatching { it.input.close() } }
    }
  }

  /** Decodes [source] and writes it to [target] as a JPEG. */
  @Throws(IOException::class)
  private fun transcode(source: File, target: File) {
    // Runs on whatever thread calls copy; from show that is the worker thread.
    val bitmap =
      ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, _, _ ->
        // Decode into a software sRGB bitmap for the JPEG encode.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
      }
    try {
      with(Files) { target.output() }.use { output ->
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
          throw IOException("JPEG encode failed")
        }
      }
    } finally {
      // Frees the bitmap even when encoding or writing fails.
      bitmap.recycle()
    }
  }

  /** One opened picked file: its display name, MIME type and stream. */
  data class Source(val name: String, val mime: String?, val input: InputStream)
}
