/*
 * Stores watched regions as one JSON object keyed by name, held in a single shared preferences
 * string. Every change reads and rewrites the whole object. Reads and writes lock on the class
 * itself, so all instances share one lock. transition records the new inside state and a pending
 * event; pending lists the regions that carry one, and delivered clears it. answer reports every
 * region's position, radius and inside state.
 */
package dev.exact.canvas

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Keeps watched regions in shared preferences; a transition stays pending until it is marked delivered.
class RegionStore(private val context: Context) {
    private fun all(): JSONObject = synchronized(RegionStore::class.java) {
        JSONObject(prefs().getString("regions", "{}") ?: "{}")
    }

    private fun prefs() = context.getSharedPreferences("exact.regions", Context.MODE_PRIVATE)
    /**
     * commit writes synchronously and returns whether it succeeded, and each mutator returns that
     * result.
     */
    private fun keep(regions: JSONObject): Boolean =
        synchronized(RegionStore::class.java) { prefs().edit().putString("regions", regions.toString()).commit() }

    fun put(region: JSONObject): Boolean = synchronized(RegionStore::class.java) {
        val regions = all()
        // Stores a copy without any pending event, so adding a region again clears a transition
        // that was not yet delivered.
        regions.put(region.getString("name"), JSONObject(region.toString()).apply { remove("pending") })
        keep(regions)
    }

    fun remove(name: String): Boolean = synchronized(RegionStore::class.java) {
        val regions = all()
        regions.remove(name)
        keep(regions)
    }

    fun list(): List<JSONObject> {
        val regions = all()
        // Every stored value is expected to be a JSON object; getJSONObject throws otherwise.
        return regions.keys().asSequence().map { regions.getJSONObject(it) }.toList()
    }

    fun pending(): List<JSONObject> = list().filter { it.has("pending") }

    fun delivered(name: String): Boolean = synchronized(RegionStore::class.java) {
        val regions = all()
        regions.optJSONObject(name)?.remove("pending")
        keep(regions)
    }

    // A region that is not known to be crossed still has to distinguish never observed from known false.
    fun answer(): JSONArray {
        val array = JSONArray()
        for (region in list()) {
            array.put(JSONObject()
                .put("name", region.getString("name"))
                .put("latitude", region.getDouble("latitude"))
                .put("longitude", region.getDouble("longitude"))
                .put("radius", region.getDouble("radius"))
                .put("inside", region.opt("inside") ?: JSONObject.NULL))
        }
        return array
    }

    fun transition(name: String, entered: Boolean, timestamp: Double, extra: JSONObject? = null) {
        synchronized(RegionStore::class.java) {
            val regions = all()
            // A transition for an unknown name is dropped without writing.
            val region = regions.optJSONObject(name) ?: return
            region.put("inside", entered)
            // A later transition overwrites one that was not yet delivered.
            region.put("pending", JSONObject().put("event", if (entered) "enter" else "leave").put("timestamp", timestamp).also { payload ->
                if (extra != null) payload.put("extra", extra)
            })
            keep(regions)
        }
    }
}
