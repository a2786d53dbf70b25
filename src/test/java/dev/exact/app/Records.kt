package dev.exact.app

import android.content.Intent
import android.os.Looper
import dev.exact.canvas.Exact
import dev.exact.canvas.ExactView
import dev.exact.canvas.Owner
import dev.exact.canvas.Root
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** What the engine hands the app, made in the formats the app reads. */
internal object Records {
    /** A string as the engine packs it: its byte length, then its bytes four to a word, low byte first. */
    fun str(value: String): IntArray {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val words = IntArray((bytes.size + 3) / 4)
        for (i in bytes.indices) words[i / 4] = words[i / 4] or ((bytes[i].toInt() and 0xff) shl (8 * (i % 4)))
        return intArrayOf(bytes.size) + words
    }

    /** One request record: kind, id, the payload's length, then the payload. */
    fun record(kind: Int, id: Int, vararg payload: IntArray): IntArray {
        val body = payload.fold(IntArray(0)) { all, part -> all + part }
        return intArrayOf(kind, id, body.size) + body
    }

    fun stream(vararg records: IntArray): IntArray = records.fold(IntArray(0)) { all, part -> all + part }

    fun launch(vararg extras: String): Intent {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.wondertodo.app", MainActivity::class.java.name)
        for (i in extras.indices step 2) intent.putExtra(extras[i], extras[i + 1])
        return intent
    }

    fun owner(): Owner = Exact.owner!!

    fun view(activity: MainActivity): ExactView {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        return (content.getChildAt(0) as Root).getChildAt(0) as ExactView
    }

    /** Hands [requests] to the owner's `asked`, as the owner does with each request stream. */
    fun ask(requests: IntArray) {
        owner().asked!!(requests, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs [onMain] while the owner thread holds still (at most [seconds]), then returns what the
     * owner then owes the engine: the replies an agent turn drains, such as `[id, answer]` pairs.
     */
    fun replies(seconds: Long = 5, onMain: () -> Unit): JSONArray {
        val owner = owner()
        val go = CountDownLatch(1)
        val done = CountDownLatch(1)
        var out = "[]"
        owner.call {
            go.await(seconds, TimeUnit.SECONDS)
            out = owner.agentTurn(null)
            done.countDown()
        }
        try {
            onMain()
        } finally {
            go.countDown()
        }
        check(done.await(seconds, TimeUnit.SECONDS))
        return JSONArray(out)
    }

    /** The answer given to request [id] among [replies], or "absent". */
    fun answer(replies: JSONArray, id: Int): Any? {
        for (i in 0 until replies.length()) {
            val reply = replies.opt(i)
            if (reply is JSONArray && reply.getInt(0) == id) return reply.opt(1)
        }
        return "absent"
    }
}
