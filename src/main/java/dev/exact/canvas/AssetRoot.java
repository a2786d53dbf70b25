/*
 * Finds the asset directory: the path the native layer reports, or an "app" folder under the
 * internal files directory when it reports none.
 */
package dev.exact.canvas;

import android.content.Context;

import java.io.File;

public final class AssetRoot {
    public static final AssetRoot INSTANCE = new AssetRoot();

    private AssetRoot() {
    }

    public final File of(Context context) {
        String assetRoot = Native.assetRoot();
        if (assetRoot != null) {
            return new File(assetRoot);
        }
        return new File(context.getFilesDir(), "app");
    }
}
