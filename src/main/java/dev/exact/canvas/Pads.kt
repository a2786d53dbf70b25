/*
 * Keeps the gamepads that Android reports, each with its PadDevice record and a PadReading of its
 * 21 registers. attach starts listening to the input manager once, on the first context it gets;
 * watchers are told whenever a pad comes or goes, and removed hears the id of each pad that goes.
 * current is the id of the pad that was last connected, or -1 when none is.
 */
package dev.exact.canvas

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

object Pads {
    private val devices = LinkedHashMap<Int, PadDevice>()
    private val readings = HashMap<Int, PadReading>()
    private val watchers = LinkedHashMap<Any, () -> Unit>()
    private var input: InputManager? = null

    /** The id of the pad most recently connected, or -1 when none is connected. */
    @Volatile
    var current: Int = -1
        private set

    /** Hears the id of each pad that is disconnected; the view reports it to the engine. */
    var removed: (Int) -> Unit = {}

    private val listener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) {
            if (add(deviceId)) changed()
        }

        override fun onInputDeviceRemoved(deviceId: Int) {
            if (devices.remove(deviceId) != null) {
                readings.remove(deviceId)
                if (current == deviceId) current = devices.keys.lastOrNull() ?: -1
                removed(deviceId)
                changed()
            }
        }

        override fun onInputDeviceChanged(deviceId: Int) {}
    }

    private fun isPad(device: InputDevice): Boolean =
        device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK)

    // Records a newly seen pad; other input devices are ignored.
    private fun add(id: Int): Boolean {
        val device = InputDevice.getDevice(id) ?: return false
        if (!isPad(device) || devices.containsKey(id)) return false
        devices[id] = PadDevice.of(device)
        readings[id] = PadReading.of { axis -> device.getMotionRange(axis) != null }
        current = id
        return true
    }

    private fun changed() {
        for (callback in watchers.values.toList()) callback()
    }

    /** Starts following connected pads on the first call; later calls reuse the same listener. */
    fun attach(context: Context): Pads {
        if (input == null) {
            val manager = context.applicationContext.getSystemService(InputManager::class.java) ?: return this
            input = manager
            manager.registerInputDeviceListener(listener, Handler(Looper.getMainLooper()))
            for (id in manager.inputDeviceIds) add(id)
        }
        return this
    }

    /**
     * Applies a gamepad button or stick event to its pad's registers (PadLayout). Returns whether
     * the event is a pad's; [then] hears the pad id and a copy of its registers when one changed.
     */
    fun read(event: InputEvent, then: (Int, FloatArray) -> Unit): Boolean {
        val id = event.deviceId
        if (!readings.containsKey(id) && add(id)) changed()
        val reading = readings[id] ?: return false
        val moved = when (event) {
            is KeyEvent -> if (PadLayout.register(event.keyCode) < 0) return false else PadLayout.key(reading, event)
            is MotionEvent -> PadLayout.motion(reading, event)
            else -> return false
        }
        if (moved) then(id, reading.values.copyOf())
        return true
    }

    /** The connected pads as (id, name) pairs, in the order they were connected. */
    fun list(): List<Pair<Int, String>> = devices.values.map { Pair(it.id, it.name) }

    /** A copy of the pad's 21 registers; an unknown pad reads as all zero. */
    fun values(pad: Int): FloatArray = readings[pad]?.values?.copyOf() ?: FloatArray(21)

    /** Calls [callback] whenever a pad is connected or disconnected; one callback per owner. */
    fun watch(owner: Any, callback: () -> Unit) {
        watchers[owner] = callback
    }

    fun unwatch(owner: Any) {
        watchers.remove(owner)
    }
}
