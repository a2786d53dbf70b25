/*
 * Manages a staging directory named "exact-picker" under the given cache directory. The
 * constructor wipes any leftover contents and recreates the directory empty. stage() then hands
 * out a fresh, uniquely named subdirectory for each import. Failures surface as IOException
 * rethrown unchecked.
 */
package dev.exact.canvas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

import kotlin.io.FilesKt;

public final class PickerImports {
    private final File root;

    public PickerImports(File cache) {
        try {
            Objects.requireNonNull(cache);
            File folder = new File(cache, "exact-picker");
            root = folder;
            // Leftover staging from an earlier run is deleted first. If removal is incomplete,
            // construction fails.
            if (folder.exists() && !FilesKt.deleteRecursively(folder)) {
                throw new IOException("could not clean picker staging");
            }
            // mkdirs returns false when creation fails. The folder was just removed, so false here
            // means it could not be created.
            if (folder.mkdirs()) return;
            throw new IOException("could not create picker staging");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final File stage() {
        try {
            // Recreates the root in case it was removed after construction; this is a no-op if it
            // exists.
            Files.createDirectories(root.toPath());
            // Each call yields a distinct directory prefixed "exact-picked-", so concurrent
            // imports do not share files.
            return Files.createTempDirectory(root.toPath(), "exact-picked-").toFile();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
