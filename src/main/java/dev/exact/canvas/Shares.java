/*
 * Builds one JSON string for an incoming SEND or SEND_MULTIPLE intent. It holds the activity's
 * share_target meta-data as "target" and the shared title, text and files as "share". Each content
 * URI is opened read-only and its descriptor detached, so the receiver gets a /proc/self/fd path;
 * nothing here closes those descriptors. Streams that are not content URIs or cannot be opened are
 * counted, and the count is reported under "dropped" when the target names a file parameter.
 * request gathers text through text$canvas and URIs through streams, both chosen by the intent's
 * action.
 */
package dev.exact.canvas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Api33;
import unnamed.Closer;
import unnamed.CollectionUtils;
import kotlin.collections.CollectionsKt;
import unnamed.Equality;
import unnamed.ListUtils;

/**
 * Turns an incoming share intent into a JSON payload for the share target declared in the activity's meta-data.
 * Files are handed over as {@code /proc/self/fd/<fd>} paths with name, type and size.
 */
public final class Shares {

    private static final String TAG = "exact";
    private static final String META = "dev.exact.share_target";

    public static final Shares INSTANCE = new Shares();

    private Shares() {}

    /**
     * Whether the intent should be handled as a freshly arrived share: not when {@code alreadyRunning}, and not when the
     * activity was relaunched from history.
     */
    public final boolean arrived(final Intent intent, final boolean alreadyRunning) {
        // A task reopened from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so its stale
        // intent is not treated as a new share.
        return !alreadyRunning && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /** Whether an intent is an app-to-app file/text share rather than the root launcher intent. */
    public final boolean isShare(final Intent intent) {
        // A null intent gives false, since both comparisons then see a null action.
        return Equality.equal(intent != null ? intent.getAction() : null, Intent.ACTION_SEND) || Equality.equal(intent != null ? intent.getAction() : null, Intent.ACTION_SEND_MULTIPLE);
    }

    /**
     * Opens the receivable descriptors and returns the share payload, or null when the intent is not a share or the
     * activity declares no share target.
     */
    public final String request(final Activity activity, final Intent intent) {
        try {
            if (!isShare(intent)) return null;
            String target = null;
            try {
                // The meta-data string is later parsed with new JSONObject, so it must hold a JSON
                // object or request throws.
                final BaseBundle metaData = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    target = metaData.getString(META);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (target == null) return null;
            final JSONObject share = new JSONObject();
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // EXTRA_TITLE is used only when there is no subject; with neither, no "title" key is
            // written.
            if (subject == null) subject = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (subject != null) {
                share.put("title", subject);
            }
            final String text = text$canvas(intent);
            if (text != null) {
                share.put("text", text);
            }
            final JSONArray files = new JSONArray();
            int dropped = 0;
            for (final Uri uri : streams(intent)) {
                // Only content URIs are opened; other schemes count as dropped.
                if (!Equality.equal(uri.getScheme(), "content")) {
                    dropped += 1;
                    continue;
                }
                ParcelFileDescriptor fd = null;
                try {
                    fd = activity.getContentResolver().openFileDescriptor(uri, "r");
                } catch (final Exception ex) { }
                if (fd == null) {
                    dropped += 1;
                    Log.w(TAG, "share: a stream could not be opened");
                    continue;
                }
                final long size = fd.getStatSize();
                // detachFd rather than close: the descriptor must stay open for /proc/self/fd/N to stay valid.
                final JSONObject file = new JSONObject().put("path", "/proc/self/fd/" + fd.detachFd()).put("name", this.name(activity, uri));
                // getStatSize reports -1 when the size is unknown, so "size" is written only for a
                // known size.
                if (size >= 0L) {
                    file.put("size", size);
                }
                String type = activity.getContentResolver().getType(uri);
                if (type == null) {
                    type = intent.getType();
                    if (type != null && type.endsWith("/*")) {
                        type = null;
                    }
                }
                if (type != null) {
                    file.put("type", type);
                }
                files.put(file);
            }
            if (files.length() > 0) {
                share.put("files", files);
            }
            // The count is keyed by the name of the first entry in target params.files. E.g.
            // {"params":{"files":[{"name":"media"}]}} with two skipped streams adds
            // "dropped":{"media":2}. optString gives "" when the name is absent, so the count is
            // then omitted.
            if (dropped > 0) {
                JSONObject droppedObj = null;
                final JSONObject params = new JSONObject(target).optJSONObject("params");
                if (params != null) {
                    final JSONArray targetFiles = params.optJSONArray("files");
                    if (targetFiles != null) {
                        final JSONObject first = targetFiles.optJSONObject(0);
                        if (first != null) {
                            final String requiredName = first.optString("name");
                            if (requiredName != null && requiredName.length() != 0) {
                                droppedObj = new JSONObject().put(requiredName, dropped);
                            }
                        }
                    }
                }
                if (droppedObj != null) {
                    share.put("dropped", droppedObj);
                }
            }
            // target is parsed again so it nests as an object rather than as a quoted string.
            return new JSONObject().put("target", new JSONObject(target)).put("share", share).toString();
        } catch (Throwable undeclared) {
            // Checked exceptions such as JSONException reach the caller undeclared.
            throw sneakyThrow(undeclared);
        }
    }

    private final String name(final Activity activity, final Uri uri) {
        try {
            final Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            // With no cursor, no row, a null name or any exception, the name falls back to the
            // last path segment, then to "shared".
            if (cursor == null) return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "shared";
            try {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                }
            } finally {
                Closer.closeFinally(cursor, null);
            }
        }
        catch (final Exception ex) {}
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "shared";
    }

    private final List<Uri> streams(final Intent intent) {
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // API 33 and later read the list through Api33, and earlier versions read EXTRA_STREAM
            // directly. A missing list becomes an empty list, so request can always iterate.
            final ArrayList list = Build.VERSION.SDK_INT >= 33 ? Api33.getStreams(intent) : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list == null) {
                return CollectionsKt.emptyList();
            }
            return list;
        }
        // Every action other than SEND_MULTIPLE reads one EXTRA_STREAM; no stream gives an empty
        // list.
        final Uri stream = Build.VERSION.SDK_INT >= 33 ? (Uri) Api33.getStream(intent) : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            return CollectionUtils.listOf(stream);
        }
        return CollectionsKt.emptyList();
    }

    /** Shared text from either SEND or SEND_MULTIPLE; absent means no text was attached. */
    public final String text$canvas(final Intent intent) {
        ArrayList<CharSequence> texts = null;
        if (Equality.equal(intent.getAction(), Intent.ACTION_SEND_MULTIPLE)) {
            // Only SEND_MULTIPLE reads a text list; SEND goes straight to the single TEXT extra.
            texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
        }
        if (texts != null) {
            final ArrayList<CharSequence> nonEmpty = new ArrayList<>();
            for (final CharSequence entry : texts) {
                if (entry != null && entry.length() != 0) {
                    nonEmpty.add(entry);
                }
            }
            // Null and empty entries are dropped and the rest are joined with newlines; e.g. ["a",
            // "", "b"] becomes "a\nb".
            final String joined = ListUtils.join(nonEmpty, "\n", null, null, null, 62);
            // If every entry was empty, the code falls back to the single TEXT extra, which may
            // still be present.
            if (joined.length() != 0) {
                return joined;
            }
        }
        final CharSequence single = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (single != null) {
            return single.toString();
        }
        return null;
    }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
