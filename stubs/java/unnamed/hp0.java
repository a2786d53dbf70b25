/*
 * Stand-in (obfuscated name) for the UI toolkit's AnnotatedString.toClipEntry: the text as a plain
 * text clip.
 */
package unnamed;

import android.content.ClipData;

public final class hp0 {
    private hp0() {
    }

    public static ClipValue U(ub text) {
        return new ClipValue(ClipData.newPlainText("plain text", text.f));
    }
}
