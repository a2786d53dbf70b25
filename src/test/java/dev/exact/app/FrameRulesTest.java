/*
 * Checks the helpers web frames depend on, each built directly without an activity. Sources
 * decides which schemes and file paths may be navigated and escapes its error page. Partitions
 * orders its refusals and maps partition names to profiles. FrameBrowser.Companion.unrun remembers
 * which commands have run for each frame name. A FrameBrowser instance backs off crash reloads,
 * timed on the main-looper clock, and FrameAutomation answers an evaluate call only once.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import dev.exact.canvas.FrameAutomation;
import dev.exact.canvas.FrameBrowser;
import dev.exact.canvas.Partitions;
import dev.exact.canvas.Sources;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Pair;
import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules web frames rest on: navigation policy, error page, partitions, commands, crash retries, automation answers. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    @Test
    public void navigableSchemesAndFilesOnlyInsideTheAssets() throws Exception {
        // A fresh temp folder serves as the asset root, so file paths can be placed inside it,
        // outside it, or beside it.
        File root = Files.createTempDirectory("assets").toFile();
        Sources sources = Sources.INSTANCE;
        // "HTTP" in upper case passes, so the scheme check ignores case.
        for (String scheme : new String[] {"https", "HTTP", "about", "data", "blob"}) {
            assertTrue(scheme, sources.navigable(scheme, "/", root));
        }
        // The javascript and intent schemes are refused, and so is a missing scheme.
        assertFalse(sources.navigable("javascript", "alert(1)", root));
        assertFalse(sources.navigable("intent", "/", root));
        assertFalse(sources.navigable(null, "/", root));
        assertTrue(sources.navigable("file", new File(root, "a/b.html").getPath(), root));
        // "../b.html" resolves to a path outside the root, so it must be refused even though its
        // text begins with the root.
        assertFalse(sources.navigable("file", new File(root, "../b.html").getPath(), root));
        // A sibling folder whose path only shares the root's text as a prefix is refused, so the
        // containment is judged by path, not by string.
        assertFalse(sources.navigable("file", root.getPath() + "2/b.html", root));
        assertFalse(sources.navigable("file", null, root));
    }

    @Test
    public void errorPageEscapesTheMessage() {
        String page = Sources.INSTANCE.errorPage("a<b & \"c\">");
        // Worked escape: <, &, " and > become &lt;, &amp;, &quot; and &gt; inside the paragraph.
        assertTrue(page, page.contains("<p>a&lt;b &amp; &quot;c&quot;&gt;</p>"));
    }

    @Test
    public void partitionRefusalsComeInOrder() throws Exception {
        Partitions partitions = Partitions.INSTANCE;
        // With no partition given there is nothing to refuse.
        assertNull(partitions.refusal(new JSONObject().put("src", "https://a.example/")));
        // "persist:" with an empty name is a SyntaxError, found before the ftp URL is looked at.
        Pair<String, String> bad = partitions.refusal(new JSONObject().put("partition", "persist:").put("src", "ftp://x"));
        assertEquals("SyntaxError", bad.getFirst());
        // A name without the persist: prefix is refused as NotSupportedError.
        Pair<String, String> memory = partitions.refusal(new JSONObject().put("partition", "shop").put("src", "ftp://x"));
        assertEquals("NotSupportedError", memory.getFirst());
        assertTrue(memory.getSecond(), memory.getSecond().contains("only persist:"));
        // Robolectric's WebView has no profiles, which is refused before the sandbox and the URL.
        Pair<String, String> device = partitions.refusal(new JSONObject().put("partition", "persist:shop").put("sandbox", "").put("src", "ftp://x"));
        assertTrue(device.getSecond(), device.getSecond().contains("MULTI_PROFILE"));
        // The object form yields no profile here, while the string form still gives the name
        // "exact.persist.shop".
        assertNull(partitions.profile(new JSONObject().put("partition", "persist:shop")));
        assertEquals("exact.persist.shop", partitions.profile("persist:shop"));
    }

    @Test
    public void engineCommandsRunOnceEach() throws Exception {
        // Each command is an array whose first element is its id; the bare "x" is not an array and
        // is not counted, which leaves 2.
        JSONObject props = new JSONObject().put("commands", new JSONArray("[[3,\"reload\"],[5,\"stopLoading\"],\"x\"]"));
        List<JSONArray> first = FrameBrowser.Companion.unrun("frame-a", props);
        assertEquals(2, first.size());
        // Calling again for the same frame returns nothing, while frame-b still gets both, so what
        // has run is tracked per frame name across calls.
        assertTrue(FrameBrowser.Companion.unrun("frame-a", props).isEmpty());
        assertEquals(2, FrameBrowser.Companion.unrun("frame-b", props).size());
        props.put("commands", new JSONArray("[[5,\"stopLoading\"],[6,\"navigate\",\"https://a.example/\"]]"));
        // Id 5 already ran for frame-a, so only id 6, the navigate, is new.
        List<JSONArray> next = FrameBrowser.Companion.unrun("frame-a", props);
        assertEquals(1, next.size());
        assertEquals("navigate", next.get(0).getString(1));
    }

    @Test
    public void crashedPagesReloadThreeTimesIn30Seconds() throws Exception {
        List<String> loads = new ArrayList<>();
        List<JSONObject> errors = new ArrayList<>();
        // The fourth callback records each URL loaded, and the fifth keeps the events of kind
        // navigateerror as JSON.
        FrameBrowser browser = new FrameBrowser(
                () -> null,
                () -> "https://a.example/",
                () -> CompletableFuture.completedFuture("1"),
                url -> { loads.add(url); return Unit.INSTANCE; },
                (kind, data) -> {
                    if (kind.equals("navigateerror")) {
                        try {
                            errors.add(new JSONObject(data));
                        } catch (org.json.JSONException e) {
                            throw new AssertionError(e);
                        }
                    }
                    return Unit.INSTANCE;
                });
        // Reloads back off by doubling: each crash waits one millisecond short of its delay with
        // no load, then one more millisecond brings exactly one load.
        long[] delays = {250, 500, 1000};
        for (long delay : delays) {
            browser.crashed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            int before = loads.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(before + 1, loads.size());
        }
        browser.crashed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A fourth crash inside 30 s brings no reload even after 5 s, so the count stays at 3.
        assertEquals(3, loads.size());
        assertEquals("https://a.example/", loads.get(0));
        // Each of the four crashes reported one navigateerror, and the last one says it happened 4
        // times.
        assertEquals(4, errors.size());
        assertTrue(errors.get(3).toString(), errors.get(3).toString().contains("4 times"));
        // Past the 30 s window the page recovers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        browser.crashed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // After the window, a crash again reloads after the first 250 ms delay.
        assertEquals(4, loads.size());
    }

    @Test
    public void anAutomationCallIsAnsweredOnce() throws Exception {
        // A real WebView, so the shadow can capture the callback given to evaluateJavascript.
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        FrameAutomation automation = new FrameAutomation(() -> web, () -> "1", () -> Unit.INSTANCE);
        automation.attach();
        List<JSONObject> replies = new ArrayList<>();
        automation.run("evaluate", new JSONObject().put("expression", "1 + 1").put("awaitPromise", false), null,
                reply -> { replies.add(reply); return Unit.INSTANCE; });
        // The page's result comes back through evaluateJavascript; a repeat is dropped.
        ValueCallback<String> result = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The page's result "\"2\"" is a JSON string; getInt converts "2" to 2.
        result.onReceiveValue("\"2\"");
        // A second value for the same call is dropped, leaving one reply.
        result.onReceiveValue("\"3\"");
        assertEquals(1, replies.size());
        assertEquals(2, replies.get(0).getInt("result"));
    }
}
