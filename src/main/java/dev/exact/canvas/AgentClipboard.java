/*
 * Sends copied text either to a static string in this process or to the system clipboard.
 * In-memory mode needs three things: an agent carried in the environment, a native report that the
 * clipboard is under the agent, and a device not marked "real". In that mode getText returns the
 * last copy; otherwise the text becomes a plain-text system clip.
 */
package dev.exact.canvas;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.system.Os;

import unnamed.Equality;

public final class AgentClipboard {
    public static final AgentClipboard INSTANCE = new AgentClipboard();
    private static String text;

    private AgentClipboard() {
    }

    public final boolean getActive() {
        return AgentDriveKt.agentCarried() && Native.underAgent("clipboard") && !Equality.areEqual(Os.getenv("EXACT_DEVICE"), "real");
    }

    public final String getText() {
        return text;
    }

    public static void copy(Context context, CharSequence label, String text) {
        if (INSTANCE.getActive()) {
            AgentClipboard.text = text;
            return;
        }
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
