/*
 * Tests the hatch path between the engine and the app: requests of kind HATCH are built as int
 * words and handed to ModuleEngine.request, and HatchReader.told walks app, element, tick and
 * input records into an ExactHatches subclass. Words writes the engine's word layout and wraps a
 * payload as one request. Noted records each callback as a string, so the test compares exact
 * text. The first test shows the activity makes no hatches until an extension timer needs them;
 * the second feeds one buffer of app, element and tick records, then after observe() one of input
 * and ending records.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dev.exact.canvas.ExactApp;
import dev.exact.canvas.ExactElement;
import dev.exact.canvas.ExactFrame;
import dev.exact.canvas.ExactHatches;
import dev.exact.canvas.ExactInput;
import dev.exact.canvas.ExtensionContext;
import dev.exact.canvas.HatchReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HatchesTest {
    /**
     * Request kind for hatch calls; request() puts it in front of the id and the payload length.
     */
    private static final int HATCH = 10;

    private static MainActivity start() {
        // Launched by an explicit component name instead of Launch.launchIntent().
        return Launch.start(new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName())).get();
    }

    /** Words as the engine writes them: ints, floats by their bits, strings length-prefixed. */
    private static final class Words {
        /**
         * Boxed words in write order; array() unboxes them in the same order.
         */
        final List<Integer> out = new ArrayList<>();

        Words i(int... values) {
            for (int value : values) {
                out.add(value);
            }
            return this;
        }

        Words f(float... values) {
            for (float value : values) {
                out.add(Float.floatToIntBits(value));
            }
            return this;
        }

        Words s(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.add(bytes.length);
            // Bytes go four to a word, little-endian; an empty string writes only its zero length
            // word.
            int[] packed = new int[(bytes.length + 3) / 4];
            for (int b = 0; b < bytes.length; b++) {
                packed[b / 4] |= (bytes[b] & 0xff) << (8 * (b % 4));
            }
            return i(packed);
        }

        int[] array() {
            int[] words = new int[out.size()];
            for (int k = 0; k < words.length; k++) {
                words[k] = out.get(k);
            }
            return words;
        }

        /** The words as one HATCH request. */
        int[] request(int id) {
            // A fresh Words puts HATCH, id and the payload length ahead of the payload; the length
            // counts payload words only.
            return new Words().i(HATCH, id, out.size()).i(array()).array();
        }
    }

    @Test
    public void withoutTheAppsHatchesNothingIsMadeUntilATimerNeedsIt() {
        MainActivity activity = start();
        // Asked with false, the activity returns null while no hatches exist.
        assertNull(activity.hatches(false));
        // Even a kind-3 element request through the engine leaves hatches unmade.
        ModuleEngine.request(new Words().i(3, 0, 5).f(0f, 0f, 10f, 10f).s("card").s("a").i(0).request(1));
        assertNull(activity.hatches(false));

        // An extension's timer makes the app's hatches, and the engine fires it by its call id (0
        // from the stand-in's hatchAct).
        ExtensionContext context = new ExtensionContext(RuntimeEnvironment.getApplication(), "notifications", null);
        AtomicInteger fired = new AtomicInteger();
        context.after(1.5, () -> {
            fired.incrementAndGet();
            return Unit.INSTANCE;
        });
        // The timer's registration is what made the hatches.
        assertNotNull(activity.hatches(false));
        ModuleEngine.request(new Words().i(6, 0).request(2));
        // The second fire request for the same call id runs nothing, so the body counts one.
        ModuleEngine.request(new Words().i(6, 0).request(3));
        assertEquals(1, fired.get());
    }

    /** Hatches that note what the reader hands them. */
    public static final class Noted extends ExactHatches {
        final List<String> seen = new ArrayList<>();
        /**
         * Kept so the test can observe the element the reader reported last.
         */
        ExactElement last;

        @Override
        public void element(ExactElement element) {
            last = element;
            seen.add("element " + element.getNode() + " " + element.getHatch() + " " + element.getId() + " " + element.getFrame()
                    + " " + element.getWords() + (element.isNew() ? " new" : ""));
        }

        @Override
        public void elementEnded(ExactElement element) {
            seen.add("ended " + element.getNode());
        }

        @Override
        public void app(ExactApp app) {
            seen.add("app " + app.getData() + (app.isNew() ? " new" : ""));
        }
    }

    @Test
    public void theReaderWalksEachRecordByItsLayout() {
        MainActivity activity = start();
        Noted hatches = new Noted();
        HatchReader reader = new HatchReader(activity, hatches);
        // Building the reader binds the hatches to the activity and to that reader.
        assertSame(activity, hatches.getActivity());
        assertSame(reader, hatches.getReader());
        List<Object> heard = new ArrayList<>();
        List<ExactFrame> ticks = new ArrayList<>();
        // The stand-in's hatchAct gives 0 for every registration: one call is held at a time.
        hatches.frames(frame -> {
            ticks.add((ExactFrame) frame);
            return Unit.INSTANCE;
        });
        // A kind-1 app record with empty strings and one pair theme=dark; a kind-3 element for
        // node 9 with hatch card, id c1 and two pairs under the same key; a kind-5 tick.
        int[] words = new Words()
                .i(1, 0, 0).f(0f, 0f, 0f, 0f).s("").s("").i(1).s("theme").s("dark")
                .i(3, 0, 9).f(10f, 20f, 30f, 40f).s("card").s("c1").i(2).s("k").s("v").s("k").s("w")
                .i(5, 0).i((int) (Double.doubleToLongBits(2.5) >>> 32), (int) Double.doubleToLongBits(2.5), 7)
                .array();
        reader.told(words, 0, words.length);
        // The tick goes to the frames callback, not to seen, so only two notes are made.
        assertEquals(2, hatches.seen.size());
        assertEquals("app {theme=dark} new", hatches.seen.get(0));
        // The rect words 10, 20, 30, 40 become RectF(10, 20, 40, 60), so they are x, y, width and
        // height; of the two k pairs the later one, w, is kept.
        assertEquals("element 9 card c1 RectF(10.0, 20.0, 40.0, 60.0) {k=w} new", hatches.seen.get(1));
        assertEquals(1, ticks.size());
        assertEquals(2.5, ticks.get(0).getNow(), 0);
        assertEquals(7, ticks.get(0).getSeq());

        ExactElement element = hatches.last;
        assertTrue(reader.current(element));
        hatches.observe(element, input -> {
            heard.add(input);
            return Unit.INSTANCE;
        });
        // Two kind-7 input records for the observed element, then a kind-3 record for node 9 with
        // second word 2 and no pairs.
        int[] input = new Words()
                .i(7, 0, 0, 2).s("Enter").s("Enter").i(1, 0, 0)
                .i(7, 0, 0, 1, 2).f(1f, 2f, 3f, 4f).i(1)
                .i(3, 2, 9).f(0f, 0f, 0f, 0f).s("card").s("c1").i(0)
                .array();
        reader.told(input, 0, input.length);
        assertEquals(2, heard.size());
        assertEquals("Enter", ((ExactInput.Key) heard.get(0)).getKey());
        assertEquals("up", ((ExactInput.Pointer) heard.get(1)).getPhase());
        // That last record is reported as node 9's end rather than as an element.
        assertEquals("ended 9", hatches.seen.get(2));
        assertFalse(reader.current(element));
        // After its end the element is no longer current and holds no view.
        assertNull(element.getView());
    }
}
