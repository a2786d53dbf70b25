/*
 * Keeps the app's notification channels in line with an optional XML resource named
 * exact_channels. declared parses its channel elements into Declared records and always adds a
 * "default" channel if none is listed. ensure creates or updates each channel through
 * NotificationManager, then deletes channels recorded on an earlier run that are no longer
 * declared; a SharedPreferences set carries that record between runs. The Replaced receiver reruns
 * ensure after an app update, and when the resource is absent every entry point does nothing.
 */
package dev.exact.canvas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.AudioAttributes;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import unnamed.ChannelWork;
import unnamed.CollectionSizes;
import unnamed.EmptySets;
import unnamed.Equality;
import unnamed.ListUtils;

import kotlin.collections.SetsKt;

public final class Channels {
    public static final Channels INSTANCE = new Channels();

    public static final String DEFAULT = "default";
    private static final String KEPT = "exact.channels";

    /**
     * One parsed channel entry; sound is null when the entry names no sound resource, and
     * description is null when it has none.
     */
    public static final class Declared {
        private final String id;
        private final int importance;
        private final CharSequence name;
        private final CharSequence description;
        private final Uri sound;

        public Declared(String id, int importance, CharSequence name, CharSequence description, Uri sound) {
            this.id = id;
            this.importance = importance;
            this.name = name;
            this.description = description;
            this.sound = sound;
        }

        public final String getId() {
            return this.id;
        }

        public final int getImportance() {
            return this.importance;
        }

        public final CharSequence getName() {
            return this.name;
        }

        public final CharSequence getDescription() {
            return this.description;
        }

        public final Uri getSound() {
            return this.sound;
        }
    }

    private Channels() {
    }

    public static void ensureChannels(Context context) {
        INSTANCE.ensure(context);
    }

    /**
     * Resource id of the exact_channels XML in this package, or 0 when the app ships none; that 0
     * is what makes declared return null and granted return false.
     */
    private final int list(Context context) {
        return context.getResources().getIdentifier("exact_channels", "xml", context.getPackageName());
    }

    /**
     * Maps an importance word to NotificationManager's importance levels; null or any other word,
     * including "default", gives IMPORTANCE_DEFAULT.
     */
    public final int importance(String word) {
        if (word != null) {
            switch (word) {
                case "high":
                    return NotificationManager.IMPORTANCE_HIGH;
                case "low":
                    return NotificationManager.IMPORTANCE_LOW;
                case "min":
                    return NotificationManager.IMPORTANCE_MIN;
                default:
                    break;
            }
        }
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    // Text of a resource-referenced attribute, or null when the attribute is absent.
    private static CharSequence attributeText(XmlResourceParser parser, Resources res, String attribute) {
        int resource = parser.getAttributeResourceValue(null, attribute, 0);
        if (resource != 0) {
            return res.getText(resource);
        }
        return null;
    }

    /**
     * Returns null when the resource is missing, otherwise the declared channels in document
     * order, with the default channel prepended when none is declared. For a single entry with id
     * "alerts" and importance "high" the result is [default(3), alerts(4, named "alerts")],
     * because a missing name falls back to the id. Any failure, including resource and parser
     * errors, is rethrown unchecked through sneakyThrow.
     */
    public final List<Channels.Declared> declared(Context context) {
        try {
            int xml = this.list(context);
            if (xml == 0) {
                return null;
            }
            Resources res = context.getResources();
            List<Channels.Declared> list = new ArrayList<>();
            XmlResourceParser parser = res.getXml(xml);

            try {
                // Reads events until END_DOCUMENT; only START_TAG events named channel are used.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && Equality.areEqual(parser.getName(), "channel")) {
                        String src = parser.getAttributeValue(null, "id");
                        // Entries without an id are skipped.
                        if (src == null) {
                            continue;
                        }
                        int sound = parser.getAttributeResourceValue(null, "sound", 0);

                        // A sound resource becomes an android.resource URI that addresses the raw
                        // resource by its entry name rather than by its numeric id.
                        Uri u = sound != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + res.getResourceEntryName(sound)) : null;
                        CharSequence text;
                        list.add(new Channels.Declared(src, this.importance(parser.getAttributeValue(null, "importance")), (text = attributeText(parser, res, "name")) != null ? text : src, attributeText(parser, res, "description"), u));
                    }
                }
            } finally {
                // The parser is closed even when reading fails.
                parser.close();
            }

            // A declared "default" entry keeps its own name, importance and sound; only when there
            // is none is the fallback built from R.string.exact_default_channel.
            if (!list.isEmpty()) {
                for (Channels.Declared declared : list) {
                    if (Equality.areEqual(declared.getId(), DEFAULT)) {
                        return list;
                    }
                }
            }

            CharSequence text = res.getText(R.string.exact_default_channel);
            list.add(0, new Channels.Declared(DEFAULT, NotificationManager.IMPORTANCE_DEFAULT, Objects.requireNonNull(text), null, null));
            return list;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates or refreshes every declared channel, then prunes stale ones; does nothing when there
     * is no channel resource or no NotificationManager.
     */
    public final void ensure(Context context) {
        List<Channels.Declared> declared = this.declared(context);
        if (declared != null) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) {
                for (Channels.Declared d : declared) {
                    NotificationChannel made = nm.getNotificationChannel(d.getId());
                    // For a channel that already exists, its current importance and sound are
                    // carried over, so a rerun refreshes only name and description; declared
                    // importance and sound apply to new channels only.
                    NotificationChannel ch = new NotificationChannel(d.getId(), d.getName(), made != null ? made.getImportance() : d.getImportance());
                    CharSequence desc = d.getDescription();
                    ch.setDescription(desc != null ? desc.toString() : null);
                    if (made != null) {
                        ch.setSound(made.getSound(), made.getAudioAttributes());
                    } else if (d.getSound() != null) {
                        ch.setSound(d.getSound(), (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    }

                    nm.createNotificationChannel(ch);
                }

                // The "made" set holds the ids written on the last run.
                SharedPreferences sp = context.getSharedPreferences(KEPT, Context.MODE_PRIVATE);
                ArrayList<String> declaredIds = new ArrayList<>(CollectionSizes.sizeOrDefault(declared));
                Iterator<Channels.Declared> iterator = declared.iterator();

                while (iterator.hasNext()) {
                    declaredIds.add(iterator.next().getId());
                }

                Set ids = ListUtils.toSet(declaredIds);
                Set seen = sp.getStringSet("made", SetsKt.emptySet());
                if (seen == null) {
                    seen = EmptySets.INSTANCE;
                }

                // Channels made earlier but no longer declared are removed.
                for (String id : (Set<String>) SetsKt.minus(seen, (Iterable) ids)) {
                    nm.deleteNotificationChannel(id);
                }

                // Storing exactly the current ids means each removed id is deleted once, on the
                // first run after it leaves the XML, and is then forgotten.
                sp.edit().putStringSet("made", ids).apply();
            }
        }
    }

    /**
     * Starts ChannelWork on a new thread named exact-channels, and only when the channel resource
     * exists; the application context is passed so the thread never keeps a shorter-lived context.
     */
    public final void made(Context context) {
        context = context.getApplicationContext();
        if (this.granted(context)) {
            (new Thread(new ChannelWork(context, (byte) 0), "exact-channels")).start();
        }
    }

    /**
     * True exactly when the exact_channels resource is present; nothing else is checked.
     */
    public final boolean granted(Context context) {
        return this.list(context) != 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reruns ensure when this package is replaced, so channel changes shipped in an update apply
     * without waiting for another call.
     */
    public static final class Replaced extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Equality.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
                Channels.INSTANCE.ensure(context);
            }
        }
    }
}
