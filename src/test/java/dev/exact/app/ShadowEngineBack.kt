package dev.exact.app

import dev.exact.canvas.Exact
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The engine's back as Exact hands it on, written down where the stand-in engine would drop it. */
@Implements(Exact::class)
class ShadowEngineBack {
    @Implementation
    protected fun back(kind: Int, id: Int): Int {
        heard.add("back $kind $id")
        return 0
    }

    companion object {
        val heard = ArrayList<String>()
    }
}
