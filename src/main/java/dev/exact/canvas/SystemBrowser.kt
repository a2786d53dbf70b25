/*
 * Opens a link either as the intent asks or pinned to a system browser. It finds packages that
 * handle http and https for any host and prefers the default https handler. If that handler fails,
 * it offers the remaining browsers through a chooser. Each pinned intent keeps the custom tabs
 * session extra only when asked for and when the package provides the custom tabs service.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

object SystemBrowser {

    const val SESSION = "android.support.customtabs.extra.SESSION"
    const val SERVICE = "android.support.customtabs.action.CustomTabsService"

    /**
     * Opens the link as asked, or in a system browser.
     * Adds or removes the custom tabs session extra before the intent is passed to indirection.
     */
    fun launch (from: Activity, link: Uri, intent: Intent = Intent(Intent.ACTION_VIEW), browserOnly: Boolean = false, custom: Boolean = true, options: Bundle? = null, indirection: ((Intent, Bundle?) -> Unit)? = null) {
        intent.data = link
        if (!browserOnly) {
            if (custom) {
                // A null binder is stored, so the custom tabs request rests on the extra being
                // present; an extra already set is kept.
                if (!intent.hasExtra(SESSION)) intent.putExtras(Bundle().apply { putBinder(SESSION, null) })
            } else intent.removeExtra(SESSION)
            return open(indirection, options, from, intent)
        }

        val manager = from.packageManager

        // Prefer the default handler of https links when it is a browser.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
        // Listing https handlers first and removing duplicates keeps the order for the chooser.
        val browsers = LinkedHashSet<String>().apply { addAll(handlers(manager, "https")); addAll(handlers(manager, "http")) }.toMutableList()
        val usual = manager.resolveActivity(web, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

        if (usual in browsers) {
            try {
                // An ActivityNotFoundException, from startActivity or from indirection, moves on
                // to the other browsers.
                return open(indirection, options, from, target(intent, custom, manager, usual!!))
            } catch (error: ActivityNotFoundException) {
                // Fall back to the other browsers.
                browsers.remove(usual)
            }
        }

        val targets = ArrayList(browsers.map { target(intent, custom, manager, it) })
        if (targets.isEmpty())
            // Thrown to the caller when no package qualifies as a browser.
            throw ActivityNotFoundException("no system browser")
        // The first browser is the chooser's main intent and the rest are added as initial
        // intents.
        val chooser = if (targets.size == 1) targets.first() else Intent.createChooser(targets.first(), null).putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.drop(1).toTypedArray())

        open(indirection, options, from, chooser)
    }

    /** Returns the packages of browsers that handle the scheme for any host. */
    private fun handlers (manager: PackageManager, scheme: String) = manager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://")),
        PackageManager.GET_RESOLVED_FILTER or PackageManager.MATCH_DEFAULT_ONLY,
    ).filter {
        // GET_RESOLVED_FILTER fills in filter; filters that name any host are left out, so apps
        // that open only certain sites do not count.
        it.filter?.let { filter ->
            filter.hasCategory(Intent.CATEGORY_BROWSABLE)
            && filter.hasDataScheme(scheme)
            && filter.countDataAuthorities() == 0
        } == true
    }.map { it.activityInfo.packageName }.toSet()

    private fun open (indirection: ((Intent, Bundle?) -> Unit)?, options: Bundle?, from: Activity, into: Intent) {
        if (indirection != null) indirection.invoke(into, options)
        else from.startActivity(into, options)
    }

    private fun target (intent: Intent, session: Boolean, manager: PackageManager, hint: String): Intent {
        val target = Intent(intent).setPackage(hint)
        // A package without the custom tabs service has the session extra removed, so it gets a
        // plain view intent.
        if (session && manager.resolveService(Intent(SERVICE).setPackage(hint), 0) != null) {
            if (!target.hasExtra(SESSION)) target.putExtras(Bundle().apply { putBinder(SESSION, null) })
        } else target.removeExtra(SESSION)
        return target
    }
}
