/*
 * Hands out a fresh, uniquely named drop- directory under the cache's exact-drops folder on each
 * call. The parent is computed once and cached statically.
 */
package dev.exact.canvas;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import unnamed.DirUtils;

public final class DropStaging {
    private static File root;
    public static final DropStaging INSTANCE = new DropStaging();

    private DropStaging() {
    }

    public final synchronized File next(Context context) throws IOException {
        File host = root;
        if (host == null) {
            host = new File(context.getCacheDir(), "exact-drops");
            DirUtils.ensureDir(host);
            root = host;
        }

        // Run on every call, so the parent is recreated if the cache was cleared after the first
        // call.
        Files.createDirectories(host.toPath());
        return Files.createTempDirectory(host.toPath(), "drop-").toFile();
    }
}
