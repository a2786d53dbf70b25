/*
 * Prepares the process for native code. assets copies the packaged app assets into private storage
 * once per install or update. environment exports settings from the manifest and package as
 * environment variables. environment must run before nativeEnvironment, which snapshots the whole
 * environment and passes it on as bytes.
 */
package dev.exact.canvas

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.system.Os
import java.io.File

object Setup {
    fun assets(context: Context) {
        val root = File(context.filesDir, "app")
        val build =
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        val done = File(root, ".done")
        // The marker holds the package's last update time, so an update or reinstall copies again.
        if (done.exists() && done.reader().use { it.readText() } == build) return
        root.deleteRecursively()
        // With no assets nothing is copied and no marker is written, so the check runs again on
        // the next call.
        if (context.assets.list("app").isNullOrEmpty()) return
        assetsCopy(context, "app", root)
        // The marker is written last, so an interrupted copy is done again in full.
        done.writer().use { it.write(build) }
    }

    private fun assetsCopy(context: Context, path: String, out: File) {
        val entries = context.assets.list(path) ?: return
        // An asset path that lists no entries is copied as a file.
        if (entries.isEmpty()) {
            out.parentFile?.mkdirs()
            context.assets.open(path).use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
            return
        }
        out.mkdirs()

        for (entry in entries) {
            assetsCopy(context, "$path/$entry", File(out, entry))
        }
    }

    var development: Boolean = false
        private set

    fun environment(context: Context, launch: Intent? = null) {
        Os.setenv("XDG_CACHE_HOME", context.cacheDir.absolutePath, true)
        // Passing false keeps a TMPDIR that is already set.
        Os.setenv("TMPDIR", context.cacheDir.absolutePath, false)
        val meta = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData
        // Stays false when the metadata or the key is missing.
        development = meta?.getBoolean("dev.exact.development", false) == true
        if (development) {
            DevLoop.INSTANCE.atLaunch(context, launch)?.let { Os.setenv("EXACT_DEV_PLAN", it, true) }
        }
        meta?.getString("dev.exact.protocol_handlers")?.let {
            Os.setenv("EXACT_PROTOCOL_HANDLERS", it, true)
        }
        Os.setenv("EXACT_NATIVE_LIBS", context.applicationInfo.nativeLibraryDir, true)
        // Picture-in-picture only when the manifest asks for it and the device supports it.
        Os.setenv(
            "EXACT_ANDROID_VIDEO_PIP",
            if (meta?.getBoolean("dev.exact.video_pip") == true &&
                context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE,
                )
            ) "1" else "0",
            true,
        )
        Os.setenv("EXACT_ANDROID_APK", context.applicationInfo.sourceDir, true)
        Os.setenv("EXACT_MOVE_TRACKS", "1", true)
        Os.setenv("EXACT_PACKAGE", context.packageName, true)
    }

    fun nativeEnvironment() {
        // Each entry, in NAME=VALUE form, is separated by a NUL byte.
        val environment = Os.environ().joinToString("\u0000")
            .toByteArray(Charsets.UTF_8)

        Native.environment(environment)
    }
}
