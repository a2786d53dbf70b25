package dev.exact.app

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Robolectric's descriptors sit on the JVM's FileDescriptor, which has no libcore owner, so
 * detachFd can't run there; as on a device, a detached descriptor gives up its number and stays open.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowSharedDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int = getFd()
}
