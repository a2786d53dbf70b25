package dev.exact.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.exact.canvas.Exact;
import dev.exact.canvas.Owner;

import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's packed int arrays as Fields.kt and Access.kt read them, and the owner's hand-over of
 * a Pub carrying them.
 */
final class Packed {
    private final List<Integer> words = new ArrayList<>();

    Packed add(int... values) {
        for (int value : values) words.add(value);
        return this;
    }

    Packed f(float... values) {
        for (float value : values) words.add(Float.floatToRawIntBits(value));
        return this;
    }

    /** A UTF-8 string: its byte length, then the bytes four to a word, lowest first. */
    Packed s(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        words.add(bytes.length);
        for (int i = 0; i < bytes.length; i += 4) {
            int word = 0;
            for (int k = 0; k < 4 && i + k < bytes.length; k++) word |= (bytes[i + k] & 0xff) << (8 * k);
            words.add(word);
        }
        return this;
    }

    int[] ints() {
        int[] out = new int[words.size()];
        for (int i = 0; i < out.length; i++) out[i] = words.get(i);
        return out;
    }

    // Field list entry flags and look flags (Fields.kt).
    static final int PLACED = 1;
    static final int MULTILINE = 1;
    static final int PASSWORD = 2;
    static final int READONLY = 8;

    /**
     * One field list entry: placed at x, y with size w × h, no clip, the host's edit count, the
     * content, then the look block (flags, keyboard, action, length limit, selection serial, start
     * and end) and the placeholder and autofill strings.
     */
    Packed field(int id, int flags, float x, float y, float w, float h, int count, String content,
                 int look, int keyboard, int action, int limit, int serial, int start, int end,
                 String placeholder, String autofill) {
        add(id, 1, flags, 0).f(x, y, w, h, 0f, 0f, -1f, -1f).add(count).s(content);
        add(look, keyboard, 0, action, limit, 0, 0xff000000, 0xff888888, 0xff0000ff, 0xff00ff00, 0x440000ff)
            .f(16f).add(400).f(0f, 0f).add(serial, start, end);
        return s(placeholder).s(autofill).s("").s("").s("");
    }

    /** A plain editable field with its content and placeholder. */
    Packed field(int id, String content, int count) {
        return field(id, PLACED, 10f, 20f, 200f, 40f, count, content, 0, 0, 0, -1, 0, 0, 0, "Name", "username");
    }

    // Access roles and flags (Access.kt).
    static final int GROUP = 0, TEXT_ROLE = 1, HEADING = 2, BUTTON = 3, CHECKBOX = 5, SLIDER = 8, FIELD = 14;
    static final int CLICK = 1, CHECKABLE = 4, CHECKED = 8, FORWARD = 256, RANGE = 8192;

    /** The head of an access push for surface 0: whole flag, pane, title and no changes. */
    Packed told(boolean whole, String title, int count) {
        return add(0, 0, whole ? 1 : 0, 1).s(title).add(0).add(count);
    }

    /** One access node; targets are (engine target, label) pairs. */
    Packed node(int id, int parent, int view, int role, int flags, int x, int y, int w, int h, String name, Object... targets) {
        add(id, parent, view, role, flags, x, y, w, h).f(0f, 100f, 50f).add(0, 0, 0, 0, 0, 0).s(name).s("").s("");
        add(targets.length / 2);
        for (int i = 0; i < targets.length; i += 2) add((Integer) targets[i]).s((String) targets[i + 1]);
        return this;
    }

    /** Hands the field list, access array and frame ops to the reader as the owner does after a frame. */
    static void hand(int[] fields, int[] access, int[] ops) {
        Owner owner = Exact.INSTANCE.getOwner();
        IntBuffer buffer = ops == null ? null : IntBuffer.wrap(ops);
        owner.getQueue().add(new Owner.Pub(0L, buffer, ops == null, 0, 0, null, fields, null, access, 0L));
        owner.getPublished().invoke();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
