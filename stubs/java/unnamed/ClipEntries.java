/*
 * Stand-in for the UI toolkit's AnnotatedString.toClipEntry: the text as a plain
 * text clip.
 */
package unnamed;

import android.content.ClipData;

public final class ClipEntries {
    private ClipEntries() {
    }

    public static ClipValue toClipEntry(AnnotatedString text) {
        return new ClipValue(ClipData.newPlainText("plain text", text.text));
    }
}
