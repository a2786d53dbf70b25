/*
 * Keeps one input listener on a message queue for each descriptor that the native side currently
 * reports. Every sync adds and removes listeners to match that list, and close removes them all.
 */
package dev.exact.canvas

import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.ParcelFileDescriptor

// Watches the native wake descriptors on the message queue and reports the index of one that became readable.
class Wakes(private val queue: MessageQueue, private val woken: (Int) -> Unit) {
    private val watched = HashMap<Int, ParcelFileDescriptor>()
    /**
     * Built from the calling thread's looper, so the class must be created on a looper thread or
     * the non-null assertion throws.
     */
    private val handler = Handler(Looper.myLooper()!!)

    private fun drop(fd: Int) {
        val file = watched.remove(fd) ?: return
        // The listener is removed before closing, so the queue stops watching the descriptor
        // before it is closed.
        queue.removeOnFileDescriptorEventListener(file.fileDescriptor)
        file.close()
    }

    fun close() {
        // The keys are copied because drop removes entries from the map.
        for (fd in watched.keys.toList()) drop(fd)
    }

    fun sync() {
        val live = Native.fds()
        for (fd in watched.keys.toList()) if (live.indexOf(fd) < 0) drop(fd)
        for (i in live.indices) {
            val fd = live[i]
            if (fd < 0 || fd in watched) continue
            // fromFd holds a duplicate of the native descriptor, so closing it leaves the native
            // one open, while the map stays keyed by the native number.
            val file = ParcelFileDescriptor.fromFd(fd)
            watched[fd] = file
            queue.addOnFileDescriptorEventListener(file.fileDescriptor,
                    MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT or
                            MessageQueue.OnFileDescriptorEventListener.EVENT_ERROR) { _, events ->
                if ((events and MessageQueue.OnFileDescriptorEventListener.EVENT_ERROR) != 0) {
                    // Returning 0 unregisters the listener; the descriptor is closed afterwards.
                    watched.remove(fd)
                    handler.post(file::close)
                    0
                } else {
                    // i is the position in the list at the time the listener was added. Returning
                    // EVENT_INPUT keeps listening for input.
                    woken.invoke(i)
                    MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT
                }
            }
        }
    }

    companion object {
        const val ACQUIRED = 2
    }
}
