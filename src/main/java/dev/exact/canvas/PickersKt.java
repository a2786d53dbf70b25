/*
 * Builds a Context for an Activity with its night mode forced on or off. When dark is null, the
 * activity itself is returned unchanged. Otherwise the activity's manifest theme is wrapped in a
 * ContextThemeWrapper, and an override configuration swaps only the night-mode bits.
 */
package dev.exact.canvas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.util.Objects;

public final class PickersKt {
    public static final Context schemed(Activity base, Boolean dark) {
        try {
            Objects.requireNonNull(base);
            if (dark == null) return base;
            int mode = dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
            Configuration override = new Configuration();
            // Replace the night-mode bits with the requested scheme; the UI-mode type bits are kept.
            int uiMode = base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
            override.uiMode = uiMode | mode;
            PackageManager packageManager = base.getPackageManager();
            ComponentName name = base.getComponentName();
            // Reusing the activity's declared theme keeps styles resolving as they do in the
            // activity. A NameNotFoundException is rethrown unchecked.
            int theme = packageManager.getActivityInfo(name, 0).getThemeResource();
            ContextThemeWrapper themed = new ContextThemeWrapper(base, theme);
            themed.applyOverrideConfiguration(override);
            return themed;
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
