/*
 * Robolectric tests of browser sign-in. Each test builds an AUTH record and hands it to the
 * activity's request handler, uses a shadow package manager to stand in for installed browsers,
 * and checks which intent was started. Auth's private static map of pending waits is read by
 * reflection to see whether a sign-in is still open. The tests cover the redirect being taken, a
 * return with no redirect, a timeout, no browser at all, and a chooser when no browser is the
 * default.
 */
package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import dev.exact.canvas.Auth;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Browser sign-in: the engine's AUTH request, the browser, and the redirect back. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The callback uses the app's package name as its scheme.
     */
    private static final String CALLBACK = "com.wondertodo.app:/auth";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test, so every test starts with a fresh activity and exactly one registered
     * browser.
     */
    @Before
    public void start() throws Exception {
        controller = Launch.start(Launch.launchIntent());
        activity = controller.get();
        // One system browser, handling http and https for any host.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        browser(packages, new ComponentName("org.example.browser", "org.example.browser.Main"));
    }

    private static void browser(ShadowPackageManager packages, ComponentName browser) throws Exception {
        // The filter accepts VIEW intents with the DEFAULT and BROWSABLE categories on http and
        // https, which is what a browser must match to be found.
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Writes the byte count and then the UTF-8 bytes packed four to a word, low byte first, with
     * the last word zero-padded; for example, "ab" gives the words 2 and 0x6261.
     */
    private static void string(List<Integer> words, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        words.add(bytes.length);
        int[] packed = new int[(bytes.length + 3) / 4];
        for (int b = 0; b < bytes.length; b++) packed[b / 4] |= (bytes[b] & 0xff) << (8 * (b % 4));
        for (int word : packed) words.add(word);
    }

    /** The engine's AUTH record: callback, start page, state and the optional flag word. */
    private void auth(int id, String callback, String start, String state) {
        List<Integer> payload = new ArrayList<>();
        string(payload, callback);
        string(payload, start);
        string(payload, state);
        // A three-word header holds the value 17, the request id and the payload's word count, and
        // the payload words follow it.
        int[] record = new int[3 + payload.size()];
        record[0] = 17;
        record[1] = id;
        record[2] = payload.size();
        for (int i = 0; i < payload.size(); i++) record[3 + i] = payload.get(i);
        activity.getRequests$canvas().perform(record, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, ?> waits() throws Exception {
        Field field = Auth.class.getDeclaredField("waits");
        field.setAccessible(true);
        return (Map<Integer, ?>) field.get(null);
    }

    @Test
    public void authRequestOpensTheStartPageAndTheCallbackComesBack() throws Exception {
        auth(41, CALLBACK, "https://id.example.com/authorize?state=s1", "s1");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Uri.parse("https://id.example.com/authorize?state=s1"), opened.getData());
        assertEquals("org.example.browser", opened.getPackage());
        assertTrue(waits().containsKey(41));

        // The redirect to the listed callback is taken by Auth; any other link is not.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?code=c&state=s1"));
        controller.newIntent(redirect);
        // Auth consumed the redirect, so its data no longer sits on the activity's intent.
        assertNull(activity.getIntent().getData());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("com.wondertodo.app:/elsewhere?state=s1"));
        controller.newIntent(other);
        // This link is not the listed callback, so it is left on the intent for others to handle.
        assertNotNull(activity.getIntent().getData());
        // The wait is ended by hand because the static map would otherwise carry it into later
        // tests.
        Auth.INSTANCE.end(41);
    }

    @Test
    public void returnWithoutRedirectAndTimeoutCancel() throws Exception {
        auth(42, CALLBACK, "https://id.example.com/a", "s2");
        // Back from the browser with no redirect: the wait is answered and gone.
        controller.pause().stop();
        controller.restart().start().resume();
        assertTrue(waits().isEmpty());

        auth(43, CALLBACK, "https://id.example.com/b", "s3");
        // Still pending after 9 minutes but gone after 10, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(waits().containsKey(43));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(waits().isEmpty());
    }

    @Test
    public void noBrowserLeavesNoWait() throws Exception {
        // Removing the only browser leaves nothing to open the page with, so no activity starts
        // and no wait is recorded.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("org.example.browser", "org.example.browser.Main"));
        auth(44, CALLBACK, "https://id.example.com/a", "s4");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(waits().isEmpty());
    }

    @Test
    public void withNoDefaultBrowserTheBrowsersAreOfferedInAChooser() throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        browser(packages, new ComponentName("org.example.other", "org.example.other.Main"));
        // No browser is the default: https links resolve to the platform's resolver.
        ResolveInfo resolver = new ResolveInfo();
        resolver.activityInfo = new ActivityInfo();
        resolver.activityInfo.packageName = "android";
        resolver.activityInfo.name = "com.android.internal.app.ResolverActivity";
        // A resolver entry for https VIEW intents means no browser is the default, which leads to
        // the chooser.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), resolver);
        auth(45, CALLBACK, "https://id.example.com/c", "s5");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
        Intent first = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Parcelable[] rest = opened.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One browser arrives as EXTRA_INTENT and the other as the single initial intent; sets are
        // compared because the order is not fixed.
        assertEquals(1, rest.length);
        assertEquals(Set.of("org.example.browser", "org.example.other"), Set.of(first.getPackage(), ((Intent) rest[0]).getPackage()));
        assertEquals(Uri.parse("https://id.example.com/c"), first.getData());
        Auth.INSTANCE.end(45);
    }
}
