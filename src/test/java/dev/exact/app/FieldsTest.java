/*
 * Drives MainActivity under Robolectric by handing it packed field lists through Packed.hand, then
 * checks the FieldText views it hosts inside the Root: their text, hints, input types and filters,
 * focus, painting and release. It also checks how host text and selection are weighed against
 * local typing. Engine requests such as KEYBOARD and SURFACE go in through Records.ask. Edit
 * reports are read back from the "exact" log tag, which start() turns on by setting
 * EXACT_LOG_FIELDS and quiet() turns off again. Pending main-looper work is flushed with idle()
 * before those reports are read.
 */
package dev.exact.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.system.Os;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import dev.exact.canvas.ExactView;
import dev.exact.canvas.FieldText;
import dev.exact.canvas.Fields;
import dev.exact.canvas.Root;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Text fields over the canvas: the engine's field list, typing, painting and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class FieldsTest {
    /**
     * Set afresh in start() before each test; every helper reaches the Root and the hosted fields
     * through it.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The fields' own trace of what they report to the engine.
        Os.setenv("EXACT_LOG_FIELDS", "1", true);
        // The variable is set before the launch so it is already in place when the activity and
        // its fields come up.
        activity = Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName())).get();
    }

    @After
    public void quiet() throws Exception {
        // Cleared after each test so the setting does not carry into other test classes run in the
        // same process.
        Os.unsetenv("EXACT_LOG_FIELDS");
    }

    /**
     * The Root is taken as the first child of the content frame; the cast throws if anything else
     * sits first.
     */
    private Root root() {
        return (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * hostedField gives null for an id missing from the latest list, as the release test checks;
     * the cast passes that null through to the caller.
     */
    private FieldText text(int id) {
        return (FieldText) activity.hostedField(id);
    }

    /**
     * Tests idle after each IME call and before reading reports(), so that anything the field
     * queued on the main looper has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only messages that start with "field " and contain " edit ", such as "field 5 edit 1:
     * 11 units, ..."; other lines under the same tag are dropped.
     */
    private static List<String> reports() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("exact")) {
            if (item.msg.startsWith("field ") && item.msg.contains(" edit ")) out.add(item.msg);
        }
        return out;
    }

    /**
     * Focus must be granted first, or the assertion fails; tests then call commitText or
     * setComposingText on the connection returned here.
     */
    private static InputConnection typing(FieldText field) {
        assertTrue(field.requestFocus());
        return field.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void aToldFieldTakesTypingAndReportsIt() {
        // The short field(id, text, count) form is expected to carry the hint Name and the
        // autofill hint username, the same values the long form spells out further down.
        Packed.hand(new Packed().add(1).field(5, "hello", 0).ints(), null, null);
        FieldText field = text(5);
        // A real EditText inside the Root, styled from the list.
        View up = field;
        while (up != null && !(up instanceof Root)) up = (View) up.getParent();
        // Walking up the parents until a Root and finding the activity's own Root shows that the
        // EditText lives inside the canvas hierarchy.
        assertSame(root(), up);
        assertEquals("hello", field.getText().toString());
        assertEquals("Name", field.getHint().toString());
        assertArrayEquals(new String[] {"username"}, field.getAutofillHints());

        InputConnection ime = typing(field);
        ime.commitText(" world", 1);
        idle();
        assertEquals("hello world", field.getText().toString());
        // Worked numbers: "hello" plus " world" is 11 UTF-16 units with the caret at 11, there is
        // no composing span (-1..-1), and the edit counter reads 1 after the first edit.
        assertEquals(List.of("field 5 edit 1: 11 units, selection 11..11, composing -1..-1"), reports());

        // The engine's up-call measures text now that the activity gave Fields its context.
        long packed = Fields.measure(16f, 400, 0, 0f, 0f, "", "", "", "hello", -1f);
        // Only two things are required of the result: it is not -1, and its low 21 bits (the mask)
        // are nonzero.
        assertNotEquals(-1L, packed);
        assertTrue((packed & 0x1fffff) > 0);
    }

    /** A KEYBOARD request (kind 6): the canvas's text mode, then the field the engine focuses. */
    private static void keyboard(int... words) {
        Records.INSTANCE.ask(Records.INSTANCE.record(6, 1, words));
    }

    @Test
    public void theEngineFocusesTheFieldItNamesAndABlurTakesFocusAway() {
        // Kept so the shadow can report whether the soft keyboard is showing.
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        Packed.hand(new Packed().add(1).field(5, "hello", 0).ints(), null, null);
        FieldText field = text(5);
        // The canvas edits multi-line text with the keyboard up; then the engine moves focus into
        // field 5, and the keyboard stays up for it.
        keyboard(3);
        // Words 1, 5 hand focus to field 5, and the keyboard raised by the earlier text mode must
        // stay visible across that hand-over.
        keyboard(1, 5);
        assertTrue(field.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A lone 0 blurs the field: focus leaves it and the keyboard is hidden.
        keyboard(0);
        assertFalse(field.isFocused());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aShownSurfaceCoversTheFieldsAndAFocusAskedMeanwhileWaitsForTheNextList() {
        int[] list = new Packed().add(1).field(5, "hello", 0).ints();
        Packed.hand(list, null, null);
        FieldText field = text(5);
        keyboard(1, 5);
        // SURFACE (kind 7): surface 3 shown as a window (kind 5) over 0,0 .. 100,100.
        Records.INSTANCE.ask(Records.INSTANCE.record(7, 1, new int[] {3, 5, 0, 0, 100, 100, 0}));
        // Showing the surface takes focus away from the field that already had it.
        assertFalse(field.isFocused());
        // A focus request made while the surface is shown is not applied at once.
        keyboard(1, 5);
        assertFalse(field.isFocused());
        // Words 3, 0 take surface 3 down again, but that alone does not restore the held focus.
        Records.INSTANCE.ask(Records.INSTANCE.record(7, 1, new int[] {3, 0}));
        assertFalse(field.isFocused());
        // Handing the same list again is what applies the focus request that was held back.
        Packed.hand(list, null, null);
        assertTrue(field.isFocused());
    }

    @Test
    public void theCanvasPaintsAFieldWhereTheListPlacesIt() {
        int[] fields = new Packed().add(1).field(5, "hello", 0).ints();
        // Op 23 paints field 5 in the frame.
        Packed.hand(fields, null, new int[] {23, 5});
        // The ExactView is the Root's first child; painting goes through its draw.
        ExactView view = (ExactView) root().getChildAt(0);
        List<String> painted = new ArrayList<>();
        // The probe overrides every text-drawing overload, so the field's string reaches painted
        // whichever one the paint path uses; the bitmap gives draw a real surface.
        Canvas probe = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            private void saw(CharSequence text) {
                painted.add(text.toString());
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                saw(text.subSequence(start, end));
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                saw(new String(text, index, count));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                saw(text);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                saw(text.subSequence(start, end));
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
                saw(new String(text, index, count));
            }
        };
        view.draw(probe);
        // Exactly one "hello" means the field's text was drawn once and nothing else in the frame
        // drew text.
        assertEquals(List.of("hello"), painted);

        // A field the list no longer places paints nothing.
        Packed.hand(new Packed().add(1).field(5, 0, 10f, 20f, 200f, 40f, 0, "hello", 0, 0, 0, -1, 0, 0, 0, "", "").ints(), null, new int[] {23, 5});
        painted.clear();
        view.draw(probe);
        assertEquals(0, painted.size());
    }

    @Test
    public void theFieldListIsDecodedEntryByEntry() {
        int[] list = new Packed().add(2)
            .field(5, Packed.PLACED, 0f, 0f, 120f, 30f, 0, "héllo ✓", Packed.PASSWORD, 0, 0, 4, 0, 0, 0, "Secret", "current-password")
            .field(6, Packed.PLACED, 0f, 40f, 120f, 60f, 0, "two\nlines", Packed.MULTILINE, 1, 0, -1, 0, 0, 0, "Mail", "email")
            .ints();
        Packed.hand(list, null, null);
        FieldText secret = text(5);
        FieldText mail = text(6);
        assertEquals("héllo ✓", secret.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, secret.getInputType());
        // The single-line password field offers Done on the keyboard, while the multi-line field
        // below offers no action.
        assertEquals(EditorInfo.IME_ACTION_DONE, secret.getImeOptions());
        assertEquals(1, secret.getFilters().length);
        // The list says current-password, yet the field carries the platform's password hint, so
        // the list's hint is mapped rather than copied.
        assertEquals(View.AUTOFILL_HINT_PASSWORD, secret.getAutofillHints()[0]);
        assertEquals("two\nlines", mail.getText().toString());
        assertEquals("Mail", mail.getHint().toString());
        assertTrue((mail.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(EditorInfo.IME_ACTION_NONE, mail.getImeOptions());
        // A height of 60 matches the fourth float, so the floats are read as x, y, width, height;
        // two corners would have given 60 - 40 = 20.
        assertEquals(60, mail.getHeight());

        // A field missing from the next list is released.
        Packed.hand(new Packed().add(1).field(6, Packed.PLACED, 0f, 40f, 120f, 60f, 0, "two\nlines", Packed.MULTILINE, 1, 0, -1, 0, 0, 0, "Mail", "email").ints(), null, null);
        assertNull(activity.hostedField(5));
        // The field still has its parent, but that parent has been detached, so the field left the
        // hierarchy along with its container.
        assertNull(secret.getParent().getParent());
        // The field that remains is the same instance, not one built anew from the list.
        assertSame(mail, activity.hostedField(6));
    }

    @Test
    public void hostTextWaitsUntilTheHostHasSeenTheTyping() {
        Packed.hand(new Packed().add(1).field(5, "ab", 0).ints(), null, null);
        FieldText field = text(5);
        // This single commit makes the local edit count 1, against the host's count of 0.
        typing(field).commitText("c", 1);
        idle();
        // The host, one edit behind, still sends its old text: the typing stays.
        Packed.hand(new Packed().add(1).field(5, "ab", 0).ints(), null, null);
        assertEquals("abc", field.getText().toString());
        // Once it echoes the edit count, its text applies.
        Packed.hand(new Packed().add(1).field(5, "abcd", 1).ints(), null, null);
        // Once the counts match, the host's text replaces the local text wholesale, "abcd" rather
        // than "abc" plus typing.
        assertEquals("abcd", field.getText().toString());
    }

    @Test
    public void selectionAndCompositionFollowTheirReports() {
        Packed.hand(new Packed().add(1).field(5, "hello", 0).ints(), null, null);
        FieldText field = text(5);
        // A new selection serial from the host selects, clamped to the text.
        Packed.hand(new Packed().add(1).field(5, Packed.PLACED, 10f, 20f, 200f, 40f, 0, "hello", 0, 0, 0, -1, 1, 1, 99, "Name", "username").ints(), null, null);
        // The requested end of 99 is clamped to the text length 5, so the selection becomes 1..5.
        assertEquals(1, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
        // The same serial again leaves a later selection alone.
        field.setSelection(2);
        Packed.hand(new Packed().add(1).field(5, Packed.PLACED, 10f, 20f, 200f, 40f, 0, "hello", 0, 0, 0, -1, 1, 1, 99, "Name", "username").ints(), null, null);
        assertEquals(2, field.getSelectionStart());

        InputConnection ime = typing(field);
        field.setSelection(5);
        // Worked numbers: with the caret at 5, composing " wo" adds 3 units, giving 8 units, a
        // caret at 8 and a composing span of 5..8.
        ime.setComposingText(" wo", 1);
        idle();
        ime.finishComposingText();
        idle();
        // The composing and finishing calls yield a single edit line, and it still shows the span
        // 5..8, so finishing produced no separate report here.
        assertEquals(List.of("field 5 edit 1: 8 units, selection 8..8, composing 5..8"), reports());
        // The host's text for that edit count applies.
        Packed.hand(new Packed().add(1).field(5, "hello world", 1).ints(), null, null);
        // The host's "hello world" differs from the local "hello wo" yet applies, because it
        // carries the same edit count of 1.
        assertEquals("hello world", field.getText().toString());
    }

    @Test
    public void aReadOnlyFieldHasNoSetTextAction() {
        Packed.hand(new Packed().add(2)
            .field(5, Packed.PLACED, 0f, 0f, 120f, 30f, 0, "fixed", Packed.READONLY, 0, 0, -1, 0, 0, 0, "", "")
            .field(6, "free", 0).ints(), null, null);
        FieldText fixed = text(5);
        FieldText free = text(6);
        // The read-only field has no key listener but can still be selected, so its text can be
        // copied.
        assertNull(fixed.getKeyListener());
        assertTrue(fixed.isTextSelectable());
        AccessibilityNodeInfo info = fixed.createAccessibilityNodeInfo();
        assertFalse(info.isEditable());
        assertFalse(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT));
        android.os.Bundle args = new android.os.Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "changed");
        // The set-text action is refused and the text stays "fixed".
        assertFalse(fixed.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args));
        assertEquals("fixed", fixed.getText().toString());
        // A read-only field takes no autofill.
        assertEquals(View.AUTOFILL_TYPE_NONE, fixed.getAutofillType());
        // An editable field keeps it.
        assertTrue(free.createAccessibilityNodeInfo().getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT));
        // The same arguments do change an editable field's text.
        assertTrue(free.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args));
        assertEquals("changed", free.getText().toString());
    }
}
