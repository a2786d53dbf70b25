/*
 * Holds one delegate object, chosen by the constructors and tagged by the `type` byte, and every
 * interface method casts `delegate` to the type it expects before using it. Which methods apply to
 * an instance depends on how it was built: the mode byte picks a list, spring spec, access-ordered
 * map, region, velocity tracker or request vector, and callers must only call the matching
 * methods. `accept` uses `type` at call time to choose which binder transaction to send. A lazily
 * created shared instance and a helper that schedules page prefetches live in the companion.
 */
package unnamed

import android.graphics.Region
import android.os.Parcel
import android.util.Log
import android.webkit.CookieManager
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import org.chromium.support_lib_boundary.ProfileBoundaryInterface

class StateHolder : MenuCallback, IndexedSpecs, ClientCall, ActivityResultSink, LifecycleOwnerObserver, FlowSource, PairConsumer, FloatAnimator {
    @JvmField
    val type: Byte

    @JvmField
    var delegate: Any? = null

    /**
     * Copies the array into a new list so later changes to the caller's array don't reach the
     * delegate; a null array gives an empty list.
     */
    constructor(array: LongArray?) {
        type = 14
        val list: LongArrayList
        if (array != null) {
            val elements = array.copyOf(array.size)
            list = LongArrayList(elements.size)
            // the copied values are inserted at the current end of the list
            val index = list.size
            if (index < 0) {
                ThrowHelpers.throwIndexOutOfBounds("")
            }
            if (elements.size != 0) {
                val required = elements.size + index
                var content = list.content
                if (content.size < required) {
                    // Growth takes the larger of the needed size and one and a half times the old
                    // capacity, so with capacity 4 and 5 elements the buffer becomes max(5, 6) = 6
                    // slots.
                    content = content.copyOf(Math.max(required, content.size * 3 / 2))
                    list.content = content
                }
                val size = list.size
                if (index != size) {
                    ArrayHelpers.copyInto(content, content, elements.size + index, index, size)
                }
                ArrayHelpers.copyInto(elements, content, index, 0, elements.size)
                list.size += elements.size
            }
        } else {
            list = LongArrayList()
        }
        this.delegate = list
    }

    constructor(value: Float, maxValue: Float) {
        type = 16
        delegate = SpringFloatSpec(value, maxValue)
    }

    constructor(instance: Any?, mode: Byte) {
        type = mode
        delegate = instance
    }

    /**
     * Mode 10 gives a LinkedHashMap in access order, so iteration runs from least to most recently
     * accessed entry; modes other than 10, 13 and 17 get a request vector of initial capacity 16.
     */
    constructor(mode: Byte) {
        type = mode
        when (mode.toInt()) {
            10 -> delegate = LinkedHashMap<Any?, Any?>(0, 0.75F, true)
            13 -> delegate = Region()
            17 -> delegate = VelocityTracker2D()
            else -> delegate = MutableVectorModel<FrameClockWaiter>(arrayOfNulls<FrameClockWaiter>(16))
        }
    }

    /**
     * Leaves `delegate` null; used by the companion's shared instance.
     */
    constructor(mode: Byte, bare: Boolean) {
        type = mode
    }

    override fun animateFloat(
        animationFrame: AnimationScope,
        whileAnimating: Float,
        onGestureEnded: Float,
        monitorSnapship: ValueCallback?,
        topDpi: AnimationContinuation?
    ): Any? {
        // Uses the delegate as the animation spec, so it requires an instance built with the
        // spring constructor.
        return Animations.animateTo(
            animationFrame,
            whileAnimating,
            AnimationStates.create(0.0f, onGestureEnded, 28),
            (delegate as AnimSpec),
            monitorSnapship,
            topDpi
        )
    }

    /**
     * Type 21 sends transaction 2 with a callback binder and the request key. Type 23 sends
     * transaction 6 with a credential request, and any other type sends transaction 10 with a
     * registration request. The completion arrives through the wrapped task source.
     */
    override fun accept(client: Any?, source: Any?) {
        when (type.toInt()) {
            21 -> {
                val request = this.delegate as ServiceRequest
                val remoteClient = client as RemoteServiceClient
                val wrapped = TaskCallbackBinder(source as TaskSource)
                val service = remoteClient.q() as RemoteServiceProxy
                val key = request.requestKey
                service.obtainParcel().run {
                    ParcelUtils.loaded
                    writeStrongBinder(wrapped)
                    writeString(key)
                    service.transact(this, 2)
                }
                return
            }
            23 -> {
                val task = source as TaskSource
                val request = this.delegate as CredentialRequest
                val remoteClient = client as IdentityCredentialClient
                val callback = IdentityCallbackBinder(task, 1)
                val service = remoteClient.q() as IdentityCredentialService
                val metadata = CallMetadata(ComplianceSettings(-1, -1, 0, true))
                val proxy = service as IdentityCredentialServiceProxy
                val parcel = Parcel.obtain()
                // Parcel fields are read by position, so the token, callback, request and metadata
                // must stay in this order.
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                ParcelCodec.loaded
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeTyped(parcel, request)
                ParcelCodec.writeTyped(parcel, metadata)
                proxy.transact(parcel, 6)
            }
            else -> {
                val task = source as TaskSource
                val request = this.delegate as RegistrationRequest
                val remoteClient = client as IdentityCredentialClient
                val callback = IdentityCallbackBinder(task, 3)
                val service = remoteClient.q() as IdentityCredentialService
                val metadata = CallMetadata(ComplianceSettings(-1, -1, 0, true))
                val proxy = service as IdentityCredentialServiceProxy
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                ParcelCodec.loaded
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeTyped(parcel, request)
                ParcelCodec.writeTyped(parcel, metadata)
                proxy.transact(parcel, 10)
            }
        }
    }

    /**
     * Checking an item in a submenu first closes the whole menu from its root, then forwards to
     * the presenter's callback, if any.
     */
    override fun setChecked(
        menu: MenuModel,
        checked: Boolean
    ) {
        if (menu is SubMenuModel) menu.parentMenu.rootMenu().close(false)
        (this.delegate as MenuPresenterModel).callback?.setChecked(menu, checked)
    }

    override fun runWithScope(
        sink: FlowSink,
        continuation: ContinuationRef
    ): Any? {
        // The collector is released in `finally`, so it is released whether the delegate function
        // returns, suspends or throws.
        val collector = CheckedCollector(sink, continuation.context)
        try {
            return (delegate as TwoArgFunction).invoke(collector, continuation)
        } finally {
            collector.releaseIntercepted()
        }
    }

    override fun deliverIntentSenderResult(delegate: Any?) {
        val result = delegate as ActivityResultData
        val manager = this.delegate as FragmentRegistry
        // Pending launches are taken oldest first, so each result is matched to the earliest
        // launch still waiting.
        val tag = manager.launchedIntentSenders.pollFirst() as PendingLaunch?
        if (tag == null) {
            Log.w("FragmentManager", "No IntentSenders were started for $this")
            return
        }
        val mFragmentId = tag.who
        val requestCode = tag.requestCode
        val fragment = manager.store.findFragmentByWho(mFragmentId)
        if (fragment == null) {
            Log.w(
                "FragmentManager",
                "Intent Sender result delivered for unknown Fragment $mFragmentId"
            )
            return
        }
        fragment.deliverActivityResult(requestCode, result.resultCode, result.data)
    }

    override fun verifyViewCreated(creator: Any?) {
        val owner = creator as LifecycleOwnerRef?
        val fragment = delegate as DialogFragmentNode
        if (owner != null && fragment.showsDialog) {
            throw IllegalStateException("Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView().")
        }
    }

    fun clampVelocity(velocity: Long): Long {
        val tracker = delegate as VelocityTracker2D
        // Both axes must be strictly positive; zero, negative or NaN components fail this test and
        // raise an IllegalArgumentException.
        if (!(Velocities.xOf(velocity) > 0.0f) || !(Velocities.yOf(velocity) > 0.0f)) {
            ArgumentChecks.throwIllegalArgument(
                "maximumVelocity should be a positive value. You specified=" + Velocities.format(velocity)
            )
        }
        // Each axis tracker computes its velocity with its own component as the maximum, and the
        // two results are packed back into one value.
        return MathHelpers.packVelocity(
            tracker.xTracker.calculateVelocity(Velocities.xOf(velocity)),
            tracker.yTracker.calculateVelocity(Velocities.yOf(velocity))
        )
    }

    /**
     * The index is ignored; every position returns the same spring spec.
     */
    override fun get(index: Int): FloatAnimSpec {
        return delegate as SpringFloatSpec
    }

    override fun isChecked(menu: MenuModel): Boolean {
        val presenter = delegate as MenuPresenterModel
        // Returns false for the presenter's own menu and when no callback is set.
        if (menu != presenter.menu) {
            (menu as SubMenuModel).item
            presenter.callback?.let {
                return it.isChecked(menu)
            }
        }
        return false
    }

    /**
     * Continuations are copied out before any is cancelled, because cancelling changes the list.
     * If any request is still in the list after all of them are cancelled, an illegal-state error
     * is raised.
     */
    fun cancelRequests(exception: CancellationException) {
        val requests = delegate as MutableVectorModel<*>
        val count = requests.size
        val continuations = arrayOfNulls<CancellableResume>(count)
        for (index in 0 until count) {
            continuations[index] = (requests.content[index] as FrameClockWaiter).continuation
        }
        for (index in 0 until count) {
            continuations[index]!!.cancel(exception)
        }
        if (requests.size == 0) {
            return
        }
        StateChecks.throwIllegalState("uncancelled requests present")
    }

    fun release() {
        delegate as ReleaseTarget
    }

    val cookies: CookieManager
        get() {
            // Raises the unsupported-operation error on WebViews without profile support, before
            // the delegate is touched.
            if (!WebViewFeatures.profileFeature.isSupported()) {
                throw WebViewFeatures.unsupportedOperation()
            }
            return (delegate as ProfileBoundaryInterface).getCookieManager()
        }

    fun flushPending() {
        (delegate as FragmentHostController).manager.executePendingActions()
    }

    /**
     * Resumes every waiting continuation with a successful Unit, in list order, then empties the
     * list. With size 3, indices 0, 1 and 2 are resumed; with size 0 the loop is skipped.
     */
    fun resumeAll() {
        val requests = delegate as MutableVectorModel<*>
        val startEndRange = MathHelpers.rangeUntil(0, requests.size)
        var start = startEndRange.first
        val end = startEndRange.last
        if (start <= end) {
            while (true) {
                (requests.content[start] as FrameClockWaiter).continuation.run {
                    resumeWith(Result.success(Unit))
                }
                if (start == end) {
                    break
                } else {
                    ++start
                }
            }
        }
        requests.clear()
    }

    fun setRegion(source: IntBounds) {
        (delegate as Region).set(source.left, source.top, source.right, source.bottom)
    }

    companion object {
        @JvmField
        val emptyState = StateOptions(0, false, false, 0, 0)

        @JvmField
        var instance: StateHolder? = null

        /**
         * Synchronized so concurrent first calls create only one shared instance.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): StateHolder =
            instance ?: StateHolder(0.toByte(), false).also { instance = it }

        @JvmStatic
        fun fetchValue(vm: StateHolder, index: Int): PrefetchHandle {
            val state = vm.delegate as PageScrollState
            // the layout is read without the current snapshot recording the read
            val snapshot = Snapshots.current()
            val observer = snapshot?.readObserver()
            // Observation is switched off only around the layout read, and `finally` restores the
            // previous snapshot state even if the read throws.
            val previous = Snapshots.makeNonObservable(snapshot)
            val info = try {
                state.layoutInfo.value as PageLayoutInfo
            } finally {
                Snapshots.restore(snapshot, previous, observer)
            }
            // The prefetch uses the current layout's constraints for the requested page index.
            return state.prefetcher.schedulePrefetch(index, info.constraints, state.prefetchContext, PrefetchRequest(index, info))
        }
    }
}
