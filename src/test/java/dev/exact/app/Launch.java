package dev.exact.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import dev.exact.canvas.Exact;
import dev.exact.canvas.Owner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity under Robolectric with the engine stand-in and prints what started. Run it
 * with `mvn -B test -Dtest=Launch`; each system property `extra.NAME=VALUE` becomes a string extra
 * of the launch intent, for example `-Dextra.agent={}`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts MainActivity with the extras given, and lets the engine's boot report back. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // As the system does at launch, the manifest's orientation request is in force before onCreate.
        try {
            ActivityInfo info = controller.get().getPackageManager().getActivityInfo(controller.get().getComponentName(), 0);
            controller.get().setRequestedOrientation(info.screenOrientation);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        boots(controller.get());
        return controller;
    }

    /** Lets the activity's boot report back; the process's owner may have booted long before. */
    static void boots(MainActivity activity) {
        for (int i = 0; i < 200 && !Records.INSTANCE.view(activity).getStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean booted() {
        Owner owner = Exact.INSTANCE.getOwner();
        return owner != null && owner.getBooted();
    }

    static Intent launchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity.class.getName());
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
            }
        }
        return intent;
    }

    private static void print(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    @Test
    public void launch() {
        Intent intent = launchIntent();
        MainActivity activity = start(intent).get();
        StringBuilder out = new StringBuilder("Started ").append(activity.getClass().getName())
                .append(" with extras ").append(intent.getExtras()).append('\n');
        out.append("Content view tree:\n");
        print(activity.findViewById(android.R.id.content), "  ", out);
        Owner owner = Exact.INSTANCE.getOwner();
        out.append("Owner: ").append(owner == null ? "none (engine on the main thread)" : "running on thread \"exact\"").append('\n');
        out.append("Boot reported success: ").append(booted()).append('\n');
        out.append("Requested orientation: ").append(activity.getRequestedOrientation()).append('\n');
        out.append("Agent drive: ").append(activity.drive(null) == null ? "none" : "built").append('\n');
        System.out.println(out);
    }
}
