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
            Activity source = base;
            Boolean theme = dark;
            Objects.requireNonNull(source);
            if (theme == null) return source;
            // 32 and 16 are Configuration.UI_MODE_NIGHT_YES and UI_MODE_NIGHT_NO.
            int mode = theme ? 32 : 16;
            Configuration counter = new Configuration();
            // Replace the night-mode bits with the requested scheme.
            int uiMode = source.getResources().getConfiguration().uiMode & -49;
            // Worked example: a uiMode of 0x21 becomes 0x21 & -49 = 0x01, and with dark false,
            // 0x01 | 16 = 0x11. The UI-mode type bits are kept.
            counter.uiMode = uiMode | mode;
            PackageManager packageManager = source.getPackageManager();
            ComponentName name = source.getComponentName();
            int flags = 0;
            // Reusing the activity's declared theme keeps styles resolving as they do in the
            // activity. A NameNotFoundException is rethrown unchecked.
            int theme2 = packageManager.getActivityInfo(name, flags).getThemeResource();
            ContextThemeWrapper clarify = new ContextThemeWrapper(source, theme2);
            ContextThemeWrapper argument = clarify;
            argument.applyOverrideConfiguration(counter);
            return argument;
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
