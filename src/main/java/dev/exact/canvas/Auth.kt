/*
 * Tracks browser sign-in and sign-out requests by caller id, launches them, and turns what comes
 * back into answers for Exact. open() records a Wait with a ten-minute timeout and starts the
 * browser, using an Auth Tab with a request code when the browser offers one for an https
 * callback. Redirects arrive through result() for Auth Tab activity results or through receive()
 * for view intents, and only URIs matching a callback registered in the app's meta-data are
 * handled. stopped() and resumed() flag waits while the activity is in the background, so a return
 * without a redirect is answered as cancelled.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import org.json.JSONArray

object Auth {
	/**
	 * One pending request: expires is an elapsedRealtime deadline in milliseconds, stopped is set
	 * while the activity is in the background, and resultCode holds the Auth Tab request code, or
	 * null when the browser was started as a plain activity.
	 */
	class Wait(
		val callback: Uri,
		val state: String,
		val logout: Boolean,
		val timeout: Runnable,
		val expires: Long,
		var stopped: Boolean = false,
		var resultCode: Int? = null,
	)

	// Opens the URL in an Auth Tab of the same browser when it offers one for an https callback,
	// otherwise starts the given intent.
	private fun launchCustomTab(
		wait: Wait,
		activity: ExactActivity,
		url: String,
		intent: Intent,
		options: Bundle?
	) {
		val service = intent.`package`

		if (wait.callback.scheme == "https" && service != null) {
			val query = Intent("android.support.customtabs.action.CustomTabsService")

			val hasTab = activity.packageManager.queryIntentServices(query, PackageManager.GET_RESOLVED_FILTER)
				.any {
					val owner = it.serviceInfo?.packageName ?: return@any false
					if (service != owner) return@any false
					it.filter?.hasCategory("androidx.browser.auth.category.AuthTab") == true
				}

			if (hasTab) {
				// Codes stay within 0x6000..0x6FFF, the range result() accepts; for example,
				// nextResult 4097 gives 0x6000 + 1 = 0x6001.
				val code = 0x6000 + (nextResult++ % 0x1000)
				wait.resultCode = code

				// This local launcher ignores options and starts the Auth Tab with
				// startActivityForResult, so the outcome comes back through result() under this
				// code.
				val launcher = object : ActivityResultLauncher<Intent>() {
					override val contract: ActivityResultContract<Intent, *>
						get() = Auth.contract
					override fun launch(input: Intent, options: ActivityOptionsCompat?) =
						activity.startActivityForResult(input, code, null)
					override fun unregister() {}
				}

				val auth = Intent(Intent.ACTION_VIEW)
				auth.putExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", true)

				if (!auth.hasExtra("android.support.customtabs.extra.SESSION")) {
					val extras = Bundle()
					extras.putBinder("android.support.customtabs.extra.SESSION", null)
					auth.putExtras(extras)
				}

				auth.putExtras(Bundle())
				auth.`package` = service

				val uri = Uri.parse(url)
				// The browser is told the https host and path of the redirect to capture; result()
				// checks the returned URI against the callback again.
				val host = wait.callback.host!!
				val path = wait.callback.path!!
				auth.data = uri
				auth.putExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_HOST", host)
				auth.putExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_PATH", path)
				launcher.launch(auth)
				return
			}
		}

		/**
		 * No request code exists without an Auth Tab, which is how resumed() knows no activity
		 * result will arrive for this wait.
		 */
		wait.resultCode = null
		activity.startActivity(intent, options)
	}

	private val handler = Handler(Looper.getMainLooper())
	private val waits = HashMap<Int, Wait>()

	private val contract = object : ActivityResultContract<Intent, Uri?>() {
		override fun createIntent(context: Context, input: Intent) = input
		override fun parseResult(code: Int, intent: Intent?) = intent?.data
	}

	private var nextResult = 0

	// Scheme and authority are compared case-insensitively, ignoring any user info of b.
	private fun endpoint(a: Uri, b: Uri): Boolean {
		if (!a.scheme.equals(b.scheme, ignoreCase = true)) return false
		if (!a.encodedAuthority.equals(b.encodedAuthority?.substringAfterLast('@'), ignoreCase = true)) return false
		if (a.encodedPath != b.encodedPath) return false
		return true
	}

	/**
	 * Returns true only when the meta-data key dev.exact.auth.callbacks holds a JSON array of URL
	 * strings and one of them matches uri by endpoint(); a missing bundle or key gives false.
	 */
	fun claims(context: Context, uri: Uri): Boolean {
		val metadata = context.packageManager
			.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
			.metaData ?: return false

		val json = metadata.getString("dev.exact.auth.callbacks") ?: return false

		val urls = JSONArray(json)
		val uris = (0 until urls.length()).map() { Uri.parse(urls.getString(it)) }
		if (uris.none() { endpoint(it, uri) }) return false

		return true
	}

	/**
	 * Unknown ids are ignored, so a request may be ended more than once.
	 */
	fun end(id: Int) {
		waits.remove(id)?.let() {
			handler.removeCallbacks(it.timeout)
		}
	}

	private fun expire() {
		val now = SystemClock.elapsedRealtime()

		// Keys are copied to a list first because end() removes entries from waits; this answers
		// waits past their deadline even when their posted timeout has not run.
		waits.filterValues() { now >= it.expires }.keys.toList().forEach() {
			end(it)
			Exact.answer(it, "cancelled")
		}
	}

	fun open(
		activity: ExactActivity,
		id: Int,
		url: String,
		callback: String,
		state: String,
		logout: Boolean = false,
	) {
		// Replaces any earlier request with the same id, cancelling its timeout without answering
		// it.
		end(id)

		val timeout = Runnable() {
			end(id)
			Exact.answer(id, "cancelled")
		}

		val expires = SystemClock.elapsedRealtime() + (10 * 60 * 1000)
		val wait = Wait(Uri.parse(callback), state, logout, timeout, expires)
		waits[id] = wait

		// ActivityNotFoundException is a subclass of RuntimeException, so it must be caught first
		// for a missing browser to be answered as unavailable.
		try {
			SystemBrowser.launch(
				activity,
				Uri.parse(url),
				browserOnly = true,
				custom = wait.callback.scheme != "https",
				options = null,
				indirection = fun(intent: Intent, options: Bundle?) =
					launchCustomTab(wait, activity, url, intent, options)
			)
		} catch (error: ActivityNotFoundException) {
			end(id)
			Exact.answer(id, "unavailable")
			return
		} catch (error: RuntimeException) {
			end(id)
			Exact.answer(id, "failed")
			return
		}

		// The timeout is posted only after a successful launch, so a failed launch leaves no
		// pending runnable.
		handler.postDelayed(timeout, 10 * 60 * 1000L)
		Exact.answer(id, "opened")
	}

	fun result(activity: ExactActivity, code: Int, result: Int, intent: Intent?): Boolean {
		// Codes outside the range used by launchCustomTab return false for other handlers; codes
		// inside the range are consumed even when no wait matches.
		if (code !in 0x6000..0x6FFF) return false
		expire()

		waits.entries.find() { it.value.resultCode == code }?.let() wait@{ (id, wait) ->
			when (result) {
				Activity.RESULT_OK -> {
					fun fallback() {
						end(id)
						Exact.answer(id, "failed")
					}

					val uri = intent?.data

					// A successful result is routed through receive() as a view intent, so it gets
					// the same claim and state checks as a plain browser redirect; on success the
					// wait stays registered.
					if (uri == null || !endpoint(wait.callback, uri)) {
						fallback()
						return@wait
					}

					if (!receive(activity, Intent(Intent.ACTION_VIEW, uri))) {
						fallback()
						return@wait
					}
				}

				Activity.RESULT_CANCELED -> {
					end(id)
					Exact.answer(id, "cancelled")
				}

				else -> {
					end(id)
					Exact.answer(id, "failed")
				}
			}
		}

		return true
	}

	fun receive(activity: ExactActivity, intent: Intent): Boolean {
		val uri = intent.data ?: return false
		if (!claims(activity, uri)) return false

		// The redirect is removed so the intent no longer carries the URI once it has been taken.
		intent.data = null

		// Returns true without acting when Exact is not live or the intent was relaunched from
		// history, so a stale redirect is consumed but not forwarded.
		if (!Exact.live) return true
		if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return true

		expire()

		fun String.decode() = Uri.decode(replace("+", " "))

		// Splits on '&', takes the key before the first '=' and the rest as the value, and turns
		// '+' into a space before percent-decoding; 'state=a%2Bb&x' gives (state, a+b) and (x,
		// '').
		fun params(query: String?) =
			query
				.orEmpty()
				.split('&')
				.map() {
					val key = it.substringBefore('=')
					val eq = it.indexOf('=')
					val value = if (eq == -1) "" else it.substring(eq + 1)
					return@map Pair(key.decode(), value.decode())
				}

		val query = params(uri.encodedQuery)
		val fragment = params(uri.encodedFragment)

		val opened = waits.values.filter { endpoint(it.callback, uri) }
		// Matching waits are unflagged so resumed() does not cancel them after this redirect.
		opened.forEach { it.stopped = false }

		val states = (query.filter { it.first == "state" } + fragment.filter { it.first == "state" })
			.map { it.second }

		val codes =
			(query + fragment)
				.filter { it.first in setOf("code", "error", "id_token", "access_token") }
				.map { it.second }

		when {
			// The redirect is handed on when its state matches a waiting request,
			// or when it carries neither state nor response and a logout is waiting.
			states.any() { state -> opened.any() { it.state == state } } -> {}
			// With ?code=x&state=other and no wait holding state other, the redirect is dropped
			// here; with ?code=x and no state, the next branch drops it.
			states.any() -> return true
			codes.any() -> return true
			opened.isEmpty() -> return true
			opened.none() { it.logout } -> return true
		}

		Exact.open(uri.toString())
		return true
	}

	fun resumed() {
		expire()

		(waits.filterValues() { it.stopped })
			.filter() { it.value.resultCode == null }
			.toList()
			.forEach() {
				// A wait still flagged stopped saw the app return without receive() matching a
				// redirect for it; only waits without a request code are cancelled, since Auth Tab
				// waits are answered through result().
				end(it.first)
				waits.values.forEach() { it.stopped = false }
				Exact.answer(it.first, "cancelled")
			}

		waits.values.forEach() { it.stopped = false }
	}

	fun stopped() {
		// Every pending wait is flagged; resumed() cancels those that are still flagged and were
		// launched without an Auth Tab.
		waits.values.forEach() { it.stopped = true }
	}
}
