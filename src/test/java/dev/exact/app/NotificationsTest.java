/*
 * Robolectric tests drive the notifications extension by sending it JSON requests through module,
 * then check the shadow NotificationManager, the AlarmManager, shared preferences and notification
 * channels. Before each test, freshProcess resets the engine, grants POST_NOTIFICATIONS and
 * captures the notification shadow in posted. start then launches MainActivity, and each test
 * makes its requests after that. The array that handed returns holds both the replies, read with
 * reply, and the messages the engine was told about, read with changed. A delayed notification is
 * followed from its stored preference entry to its scheduled alarm and then to the delivered
 * intent that posts it.
 */
package dev.exact.app;

import static dev.exact.app.ExtensionEngine.changed;
import static dev.exact.app.ExtensionEngine.deliver;
import static dev.exact.app.ExtensionEngine.handed;
import static dev.exact.app.ExtensionEngine.idle;
import static dev.exact.app.ExtensionEngine.module;
import static dev.exact.app.ExtensionEngine.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import dev.exact.canvas.Channels;
import dev.exact.canvas.ExactView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the app's NotificationManager. Every post and cancel assertion reads it, so it is
     * captured again after each engine reset.
     */
    private ShadowNotificationManager posted;

    @Before
    public void freshProcess() throws Exception {
        ExtensionEngine.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The user has allowed notifications.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        posted = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Builds an explicit MAIN intent naming MainActivity by class. The activation test reuses it
     * and adds activation extras.
     */
    private static Intent launch() {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName());
    }

    /**
     * The controller is kept, not only the activity, so that tapsAndButtons can deliver the
     * notification's intents to the same running activity with newIntent.
     */
    private void start() {
        controller = Launch.start(launch());
        activity = controller.get();
    }

    /**
     * Splices options in as raw text, so the caller must pass valid JSON. For example,
     * show("{\"tag\":\"c\"}") yields a showNotification request from origin app with args
     * {"tag":"c"}.
     */
    private static String show(String options) {
        return "{\"extension\":\"notifications\",\"source\":\"showNotification\",\"origin\":\"app\",\"args\":" + options + "}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * The preferences file where pending triggered notifications are stored under their tag. The
     * trigger test reads the JSON under "later" and its at field.
     */
    private SharedPreferences later() {
        return app.getSharedPreferences("exact.notifications.later", Context.MODE_PRIVATE);
    }

    @Test
    public void showingPostsOnItsChannelAndTellsTheEngine() throws Exception {
        start();
        JSONArray handed = handed(() -> module(1, show("{\"tag\":\"t\",\"title\":\"Hi\",\"body\":\"there\"}")));
        // An empty reply object to request 1 is the success answer.
        assertEquals(0, ((JSONObject) reply(handed, 1)).length());
        Notification shown = posted.getNotification("t", 0);
        // No channelId was given, so the notification lands on the declared "default" channel.
        assertEquals("default", shown.getChannelId());
        assertEquals("Hi", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The engine is told through a changed entry prefixed exact-event:, and the text after the
        // first colon is JSON. If no such entry exists, orElse gives "none"; indexOf(':') is then
        // -1, the substring starts at 0, and parsing "none" throws, which fails the test.
        String event = changed(handed).stream().filter(c -> c.startsWith("exact-event:")).findFirst().orElse("none");
        JSONObject told = new JSONObject(event.substring(event.indexOf(':') + 1));
        assertEquals("notificationshow", told.getString("event"));
        assertEquals("t", told.getJSONArray("args").getString(0));
    }

    @Test
    public void androidOptionsAreCheckedBeforeAnythingIsShown() throws Exception {
        start();
        JSONArray handed = handed(() -> {
            // Requests 1 to 4 each carry one rejected android option: an unknown category, a
            // channel other than "default", groupSummary true, and a non-integer number (3.5).
            module(1, show("{\"android\":{\"category\":\"nope\"}}"));
            module(2, show("{\"android\":{\"channelId\":\"other\"}}"));
            module(3, show("{\"android\":{\"groupSummary\":true}}"));
            module(4, show("{\"android\":{\"number\":3.5}}"));
            // The only valid request, combining an integer number, a known category and the
            // declared channel.
            module(5, show("{\"tag\":\"n\",\"android\":{\"number\":7,\"category\":\"reminder\",\"channelId\":\"default\"}}"));
        });
        for (int id = 1; id <= 4; id++) {
            assertEquals("request " + id, "TypeError", ((JSONObject) reply(handed, id)).getString("error"));
        }
        // Only request 5 posted, so the four rejections were decided before any notification was
        // shown.
        assertEquals(1, posted.size());
        Notification shown = posted.getNotification("n", 0);
        assertEquals(7, shown.number);
        assertEquals("reminder", shown.category);
    }

    @Test
    public void closingAndStatusFollowWhatIsPosted() throws Exception {
        start();
        // Posted outside handed because its reply is not checked here.
        module(1, show("{\"tag\":\"c\"}"));
        assertEquals(1, posted.size());
        JSONArray handed = handed(() -> {
            module(2, "{\"extension\":\"notifications\",\"source\":\"closeNotification\",\"args\":{\"tag\":\"c\"}}");
            module(3, "{\"extension\":\"notifications\",\"source\":\"notificationStatus\"}");
        });
        assertEquals(0, posted.size());
        // The state is "granted" because freshProcess granted POST_NOTIFICATIONS.
        assertEquals("granted", ((JSONObject) reply(handed, 3)).getString("state"));
    }

    @Test
    public void aFutureTriggerIsStoredArmedAndShownOnceWhenItsAlarmFires() throws Exception {
        start();
        // The trigger is one minute in the future.
        long at = System.currentTimeMillis() + 60_000;
        module(1, show("{\"tag\":\"later\",\"showTrigger\":" + at + "}"));
        // The trigger time is persisted under the tag, so it can be re-armed after the alarm is
        // lost.
        assertEquals(at, new JSONObject(later().getString("later", "{}")).getLong("at"));
        assertEquals(0, posted.size());
        // A single alarm is armed for exactly the stored time in milliseconds.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(at, alarm.getTriggerAtMs());
        // The intent saved inside the alarm's PendingIntent is kept so it can be replayed.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        deliver(app, fired);
        assertNotNull(posted.getNotification("later", 0));
        // Firing posts the notification and removes its stored entry.
        assertFalse(later().contains("later"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // With the entry gone, replaying the same intent posts nothing, so a repeated alarm cannot
        // show the notification twice.
        deliver(app, fired);
        assertEquals(0, posted.size());
    }

    @Test
    public void aTriggerInThePastShowsAtOnce() throws Exception {
        start();
        // The trigger is one second in the past.
        module(1, show("{\"tag\":\"now\",\"showTrigger\":" + (System.currentTimeMillis() - 1000) + "}"));
        assertNotNull(posted.getNotification("now", 0));
        // A past trigger posts immediately, with no alarm and no stored entry.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(later().contains("now"));
    }

    @Test
    public void bootArmsTheStoredPostsAgain() throws Exception {
        start();
        module(1, show("{\"tag\":\"b\",\"showTrigger\":" + (System.currentTimeMillis() + 60_000) + "}"));
        // A reboot loses every alarm.
        app.getSystemService(AlarmManager.class).cancel(alarms().getScheduledAlarms().get(0).operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // BOOT_COMPLETED addressed to the app's own package re-arms the alarm from the entry still
        // in preferences.
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void channelsFollowTheDeclarationAndStaleOnesGo() throws Exception {
        start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        SharedPreferences kept = app.getSharedPreferences("exact.channels", Context.MODE_PRIVATE);
        // Channel creation is waited for by polling the "made" key, up to 200 tries of 10 ms, or
        // about two seconds.
        for (int i = 0; i < 200 && !kept.contains("made"); i++) Thread.sleep(10);
        NotificationChannel made = manager.getNotificationChannel("default");
        assertEquals("Notifications", made.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, made.getImportance());
        List<Channels.Declared> declared = Channels.INSTANCE.declared(app);
        assertEquals(1, declared.size());

        // An extra channel is created and recorded in the "made" set, so it looks as if it had
        // been made earlier.
        manager.createNotificationChannel(new NotificationChannel("old", "Old", NotificationManager.IMPORTANCE_LOW));
        kept.edit().putStringSet("made", Set.of("default", "old")).commit();
        // MY_PACKAGE_REPLACED sent to Channels$Replaced deletes the recorded channel that is no
        // longer declared and keeps "default".
        deliver(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClassName(app, "dev.exact.canvas.Channels$Replaced"));
        assertNull(manager.getNotificationChannel("old"));
        assertNotNull(manager.getNotificationChannel("default"));
    }

    @Test
    public void tapsAndButtonsComeBackThroughTheAlias() throws Exception {
        start();
        module(1, show("{\"tag\":\"tap\",\"actions\":[{\"action\":\"open\",\"title\":\"Open\"}]}"));
        Notification shown = posted.getNotification("tap", 0);
        // The content intent targets the Notify activity alias, and the manifest must resolve it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("dev.exact.app.Notify", tap.getComponent().getClassName());
        assertNotNull("the manifest declares the alias", app.getPackageManager().resolveActivity(tap, 0));
        // A plain tap reaches the running activity, leaves no activation extension on its intent
        // and does not dismiss the notification.
        controller.newIntent(new Intent(tap));
        assertFalse(activity.getIntent().hasExtra("dev.exact.activation.extension"));
        assertEquals(1, posted.size());

        // Pressing the action button's intent removes the notification.
        controller.newIntent(new Intent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()));
        assertEquals(0, posted.size());
    }

    @Test
    public void activationsAreHeldUntilTheAppHasStarted() throws Exception {
        // A launch intent that already carries an activation, delivered before the app has
        // started.
        Intent stray = launch().putExtra("dev.exact.activation.extension", "notifications")
                .putExtra("dev.exact.activation.event", "notificationclick");
        // Only create runs, so the view has not drawn a frame yet.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class, stray).create();
        // The ExactView is the first child of the first child of the content view.
        ExactView view = (ExactView) ((ViewGroup) ((ViewGroup) early.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertFalse("held before the first frame", view.getStarted());
        JSONArray handed = handed(() -> {
            // The main looper is pumped in 10 ms steps, with short real sleeps, for up to 200
            // rounds until the view reports that it has started.
            for (int i = 0; i < 200 && !view.getStarted(); i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Once the view starts, the held activation is reported to the engine as not having come
        // through.
        assertTrue(handed.toString(), handed.toString().contains("an activation of notifications that did not come through"));
    }
}
