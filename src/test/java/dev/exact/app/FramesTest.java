/*
 * Builds op-28 element records as int words and hands them to the started app as full frames, then
 * checks the WebViews that the activity's Natives creates, pools, places, reloads and routes
 * messages for. start() launches a fresh activity before each test, takes its ExactView and that
 * view's Natives, and clears ShadowFrameReports so the reports read belong to this test alone.
 * op() encodes one element, frame() joins ops and hands them as one frame, and web() fetches an
 * element's view by id. An empty frame() removes the frame's elements, which is how a test ends
 * them. Reports to the engine are read after idling the main looper, except where they arrive at
 * once.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import dev.exact.canvas.ExactView;
import dev.exact.canvas.FrameAutomations;
import dev.exact.canvas.FrameStorage;
import dev.exact.canvas.Natives;
import dev.exact.canvas.Partitions;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Web frames as the engine places them: op 28 of a full frame, through the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameReports.class)
public class FramesTest {
    /**
     * Kept so the cookie test can pause and stop this same activity.
     */
    private ActivityController<MainActivity> controller;
    private ExactView view;
    private Natives natives;

    @Before
    public void start() {
        controller = Launch.start(Launch.launchIntent());
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ExactView is the first child of the content root's first child; the casts fail if
        // that nesting changes.
        view = (ExactView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        natives = view.getNatives();
        // The report list is static and outlives a test, so it is cleared after launch and before
        // any frame is handed in.
        ShadowFrameReports.reports.clear();
    }

    /** One native element op: id, kind, rect, slot, generation, session and the props bytes. */
    private static int[] op(int id, String props) {
        byte[] bytes = props.getBytes(StandardCharsets.UTF_8);
        // Sixteen header words, then the UTF-8 props four bytes to a word, rounded up: a 30-byte
        // props string takes 16 + (30 + 3) / 4 = 24 words.
        int[] op = new int[16 + (bytes.length + 3) / 4];
        op[0] = 28;
        op[1] = id;
        // Words 3 to 6 are x, y, width and height as float bits; the placement test expects a 300
        // by 200 layout translated to 10, 20.
        op[3] = Float.floatToIntBits(10f);
        op[4] = Float.floatToIntBits(20f);
        op[5] = Float.floatToIntBits(300f);
        op[6] = Float.floatToIntBits(200f);
        // Slot 2 and generation 3, which the first test reads back from the element.
        op[7] = 2;
        op[8] = 3;
        // Words 10 and 11 are the session's low and high halves, so 5 and 1 read back as
        // 0x100000005.
        op[10] = 5;
        op[11] = 1;
        // Word 15 holds the byte count, because the last props word may carry up to three padding
        // bytes.
        op[15] = bytes.length;
        // Little-endian within a word: byte 5, for example, goes into word 17 at bits 8 to 15.
        for (int b = 0; b < bytes.length; b++) op[16 + b / 4] |= (bytes[b] & 0xff) << (8 * (b % 4));
        return op;
    }

    /** Hands the reader a full frame of these ops, as the owner queues one. */
    private static void frame(int[]... ops) {
        // Each op is appended in turn, so the ops reach the reader in argument order; with no ops
        // the frame is empty.
        int[] all = new int[0];
        for (int[] op : ops) {
            int[] joined = Arrays.copyOf(all, all.length + op.length);
            System.arraycopy(op, 0, joined, all.length, op.length);
            all = joined;
        }
        Packed.hand(null, null, all);
    }

    private WebView web(int id) {
        // get returns null for an id with no element, so callers ask only for ids the last frame
        // placed.
        return (WebView) natives.getElements().get(id).getView();
    }

    @Test
    public void engineFrameLoadsInAPooledWebView() {
        frame(op(7, "{\"src\":\"https://example.com/a\"}"));
        Natives.Element element = natives.getElements().get(7);
        assertEquals(2, element.getSlot());
        assertEquals(3, element.getGeneration());
        // Word 11 (1) is the high half and word 10 (5) the low half of the session.
        assertEquals(0x100000005L, element.getSession());
        WebView web = web(7);
        assertSame(natives, web.getParent());
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
        assertEquals("https://exact.invalid/", shadow.getLastAdditionalHttpHeaders().get("Referer"));

        // The frame leaves the ops: its WebView is cleaned and pooled, and lent once clean.
        frame();
        assertNull(natives.getElements().get(7));
        assertTrue(natives.getWebPool().contains(web));
        // The cleanup is a data: page, and this WebView is lent again only after that page reports
        // finished.
        String cleanup = shadow.getLastLoadedUrl();
        assertTrue(cleanup, cleanup.startsWith("data:text/html,"));
        frame(op(8, "{\"src\":\"https://example.com/b\"}"));
        // The first WebView's cleanup has not finished, so element 8 gets a different WebView.
        assertNotSame(web, web(8));
        // Element 8 leaves too; its WebView's cleanup never finishes in this test, so it is not
        // the clean one element 9 gets.
        frame();
        // Finishing the cleanup URL marks the pooled WebView clean.
        shadow.getWebViewClient().onPageFinished(web, cleanup);
        frame(op(9, "{\"src\":\"https://example.com/c\"}"));
        // The clean pooled WebView is reused and loads element 9's own source.
        assertSame(web, web(9));
        assertEquals("https://example.com/c", shadow.getLastLoadedUrl());
    }

    @Test
    public void framesArePlacedWhereTheCanvasPaintsThem() {
        frame(op(7, "{\"src\":\"https://example.com/a\"}"));
        WebView web = web(7);
        assertEquals(300, web.getLayoutParams().width);
        assertEquals(200, web.getLayoutParams().height);
        // Translation is set while the view draws, not when the frame arrives, so the view is
        // drawn into a bitmap before the check.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(10f, web.getTranslationX(), 0f);
        assertEquals(20f, web.getTranslationY(), 0f);
        // A frame the canvas no longer paints moves off screen.
        natives.getElements().get(7).setParked(true);
        // placeFrames places elements from the origins the last draw recorded; a parked element
        // stays attached but is moved far off screen.
        natives.placeFrames(view.getNativeOrigins());
        assertTrue(web.getTranslationX() < -100000f);
    }

    @Test
    public void sourcesResolveUnderTheAssetsOrAreRefusedWithAnErrorPage() throws Exception {
        // The page is written under Natives' asset folder so a root-relative source resolves to
        // it.
        File page = new File(natives.getAssets(), "pages/index.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<p>hi");
        // A root-relative source with query and fragment, one that climbs out of the assets, and
        // one that is scheme-relative.
        frame(op(1, "{\"src\":\"/pages/index.html?q=1#top\"}"),
                op(2, "{\"src\":\"../outside.html\"}"),
                op(3, "{\"src\":\"//example.com/x\"}"));
        // The resolved URI uses the canonical file path and keeps the query and fragment
        // unchanged.
        assertEquals(Uri.fromFile(page.getCanonicalFile()) + "?q=1#top", shadowOf(web(1)).getLastLoadedUrl());
        ShadowWebView.LoadDataWithBaseURL refused = shadowOf(web(2)).getLastLoadDataWithBaseURL();
        // The refused source gets a generated page through loadDataWithBaseURL that names the
        // source it refused.
        assertTrue(refused.data, refused.data.contains("../outside.html is not a file under"));
        // A scheme-relative source is loaded as https.
        assertEquals("https://example.com/x", shadowOf(web(3)).getLastLoadedUrl());
        // Plain http frames get a Referer of their own scheme; other schemes get none.
        frame(op(4, "{\"src\":\"http://example.com/\"}"), op(5, "{\"src\":\"data:text/html,x\"}"));
        assertEquals("http://exact.invalid/", shadowOf(web(4)).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(shadowOf(web(5)).getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void crashedRendererGetsAFreshWebViewThatReloads() {
        frame(op(4, "{\"src\":\"https://example.com/p\"}"));
        WebView crashed = web(4);
        // The detail reports a crash and renderer priority 0.
        boolean handled = shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // Returning true tells WebView the app dealt with the lost renderer, so the app process is
        // not killed for it.
        assertTrue(handled);
        WebView fresh = web(4);
        assertNotSame(crashed, fresh);
        // The crashed WebView is neither pooled nor left attached; a fresh one takes the element's
        // place under Natives.
        assertFalse(natives.getWebPool().contains(crashed));
        assertSame(natives, fresh.getParent());
        assertNull(crashed.getParent());
        // The fresh view's reload is posted to the main looper, so the looper is idled before its
        // URL shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/p", shadowOf(fresh).getLastLoadedUrl());
    }

    /**
     * Runs the evaluate automation on the frame with [id] and returns the one error it reports; a
     * call that reports no error fails the size check.
     */
    private static JSONObject evaluate(String id) throws Exception {
        List<JSONObject> errors = new ArrayList<>();
        FrameAutomations.run("evaluate", new JSONObject().put("id", id).put("expression", "1"), null,
                error -> { errors.add(error); return Unit.INSTANCE; });
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    @Test
    public void automationFindsLiveFramesByTheirId() throws Exception {
        frame(op(11, "{\"src\":\"https://example.com/\",\"id\":\"auto-1\"}"));
        // A plain frame is found, and refused: only partitioned frames are driven.
        assertEquals("NotSupportedError", evaluate("auto-1").getString("error"));
        // An id no live frame has gives NotFoundError.
        assertEquals("NotFoundError", evaluate("auto-2").getString("error"));
        frame();
        // After the empty frame removes element 11, its id is no longer found.
        assertEquals("NotFoundError", evaluate("auto-1").getString("error"));
    }

    /** The page posts [message] on the frame channel, as the WebView's message listener hands it in. */
    private void page(WebView web, String message) throws Exception {
        // getClient$canvas is the JVM name of a Kotlin internal getter, so it is reachable from
        // this test.
        Object client = natives.getByView().get(web).getClient$canvas();
        // bridge and onChannelMessage are private, so reflection reaches them; renaming either
        // breaks these tests.
        Field field = client.getClass().getDeclaredField("bridge");
        field.setAccessible(true);
        Object bridge = field.get(client);
        Method onChannelMessage = bridge.getClass().getDeclaredMethod("onChannelMessage", WebView.class, Uri.class, String.class);
        onChannelMessage.setAccessible(true);
        onChannelMessage.invoke(bridge, web, Uri.parse("https://example.com"), message);
    }

    @Test
    public void messagesGoBothWaysOnlyUnderTheDocumentsNonce() throws Exception {
        frame(op(12, "{\"src\":\"https://example.com/m\"}"));
        WebView web = web(12);
        ShadowWebView shadow = shadowOf(web);
        // Before the page announces its nonce, the engine's message waits.
        natives.message(12, "early");
        assertNull(shadow.getLastEvaluatedJavascript());
        // d:<nonce> announces the document's nonce, and the held message goes out at once as a
        // __exactHostReply call with that nonce.
        page(web, "d:n1");
        assertEquals("globalThis.__exactHostReply?.(\"early\", \"n1\")", shadow.getLastEvaluatedJavascript());
        natives.message(12, "now");
        assertEquals("globalThis.__exactHostReply?.(\"now\", \"n1\")", shadow.getLastEvaluatedJavascript());
        // A new document drops the nonce: the next message waits for the new one.
        shadow.getWebViewClient().onPageStarted(web, "https://example.com/m2", null);
        natives.message(12, "later");
        // The last script is still the one for "now", which shows "later" is being held.
        assertEquals("globalThis.__exactHostReply?.(\"now\", \"n1\")", shadow.getLastEvaluatedJavascript());
        page(web, "d:n2");
        // When n2 is announced, the held "later" is sent under it.
        assertEquals("globalThis.__exactHostReply?.(\"later\", \"n2\")", shadow.getLastEvaluatedJavascript());
        // The page's messages reach the engine under the current nonce only.
        page(web, "m:n1:old");
        // Only the nonce's colon splits the text, so "hi:there" reaches the engine whole.
        page(web, "m:n2:hi:there");
        // Reports to the engine are posted to the main looper, so it is idled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("message 12: hi:there"), ShadowFrameReports.reports);
    }

    @Test
    public void aFinishedLoadReachesTheEngineOnce() {
        frame(op(13, "{\"src\":\"https://example.com/l\"}"));
        WebView web = web(13);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.com/l", null);
        client.doUpdateVisitedHistory(web, "https://example.com/l", false);
        client.onPageFinished(web, "https://example.com/l");
        // The page answers the readiness check, as the WebView hands back the script's result.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // A second finish for the same URL after the page answered adds no second loaded report.
        client.onPageFinished(web, "https://example.com/l");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded 13"), ShadowFrameReports.reports);
    }

    @Test
    public void aPartitionTheWebViewCannotKeepGetsARefusalRecord() throws Exception {
        // A persist: partition this WebView can't keep is refused while the frame is placed, so
        // the report is there without idling.
        frame(op(14, "{\"src\":\"https://example.com/\",\"partition\":\"persist:shop\"}"));
        assertEquals(1, ShadowFrameReports.reports.size());
        String report = ShadowFrameReports.reports.get(0);
        assertTrue(report, report.startsWith("navigateerror 14: "));
        // The report carries a JSON record after its prefix.
        JSONObject record = new JSONObject(report.substring("navigateerror 14: ".length()));
        assertEquals("NotSupportedError", record.getString("error"));
        assertTrue(record.getBoolean("partitioned"));
        // The refused frame loads nothing.
        assertNull(shadowOf(web(14)).getLastLoadedUrl());
    }

    @Test
    public void stoppingTheAppFlushesTheCookieJars() {
        // Robolectric's cookie manager keeps nothing to write: what shows is the mark flush writes by.
        Partitions.INSTANCE.setMade(false);
        controller.pause().stop();
        assertTrue(Partitions.INSTANCE.getMade());
    }

    @Test
    public void clearingSiteDataRefusesWhatTheWebViewCannotKeep() {
        List<Object> answers = new ArrayList<>();
        // The answers arrive in call order: "temp" is refused by its name, "persist:a" by the
        // device.
        FrameStorage.clearSiteData("temp", List.of("cookies"), answer -> { answers.add(answer); return Unit.INSTANCE; });
        FrameStorage.clearSiteData("persist:a", List.of("cookies"), answer -> { answers.add(answer); return Unit.INSTANCE; });
        assertEquals(new kotlin.Pair<>("NotSupportedError", "clearSiteData: Android keeps only persist: partitions; temp is not one"), answers.get(0));
        assertEquals(new kotlin.Pair<>("NotSupportedError", "clearSiteData: this device's WebView keeps no partitions"), answers.get(1));
    }

    /** A page's camera request, recording the answer. */
    private static final class Request extends PermissionRequest {
        /**
         * Null until the chrome client answers; grant or deny then sets it.
         */
        String answer;

        @Override public Uri getOrigin() { return Uri.parse("https://example.com/"); }
        /**
         * Only video capture is asked for, which the CAMERA grant covers at the OS level.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void mediaNeedsTheEnginesGrantBitBesidesTheOsPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Both OS permissions are granted, so the refusal below can only come from the engine's
        // own grant.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        frame(op(6, "{\"src\":\"https://example.com/\"}"));
        WebView web = web(6);
        Request request = new Request();
        // The answer is read straight after this call, so it must be given within it.
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        // The stand-in engine grants no media bits, so the OS permission alone is not enough.
        assertEquals("deny", request.answer);
    }
}
