/*
 * Builds the main dispatcher once, when the class is first initialized. It lists the
 * MainDispatcherFactory instances, here always one fixed instance, and picks the first. It then
 * wraps a handler created from the main looper in a TypographyHolder and stores that in
 * MAIN_DISPATCHER. A missing factory or main looper goes to IllegalRangeThrower.fail with a
 * message.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class TypographyDefaults {

    static {
        TypographyHolder delegate = null;
        int version = VersionInfo.VERSION;
        Object first = null;

        String propValue = null;

        try {
            // Reading a system property can throw SecurityException under a security manager; the
            // property then counts as absent.
            propValue = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException ignored) {
        }
        boolean FAST_SERVICE_LOADER_ENABLED = propValue != null ? Boolean.parseBoolean(propValue) : false;

        Iterator it;
        try {
            it = Arrays.asList(new MainDispatcherFactory[]{new MainDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
        ConstrainedOnceSequence constrainedOnceSequence = new ConstrainedOnceSequence(it, (byte) 1);

        Iterator it2 = SequenceUtils.toList(new TransformingSequence(constrainedOnceSequence)).iterator();
        // With one element, first is that factory. With several, the extra ones are only
        // null-checked and the first is kept. With none, first is null.
        if (it2.hasNext()) {
            first = it2.next();
            if (it2.hasNext()) {
                ((MainDispatcherFactory) first).getClass();
                do {
                    MainDispatcherFactory mainDispatcherFactory = (MainDispatcherFactory) it2.next();
                    mainDispatcherFactory.getClass();
                } while (it2.hasNext());
            }
        } else {
            first = null;
        }
        MainDispatcherFactory mainDispatcherFactory = (MainDispatcherFactory) first;
        if (mainDispatcherFactory != null) {

            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                delegate = new TypographyHolder(LooperHandlers.create(mainLooper));
            } else {
                IllegalRangeThrower.fail("The main looper is not available");
            }
        } else {
            IllegalRangeThrower.fail("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
        }
        // If a fail call returns instead of throwing, delegate is still null and so is
        // MAIN_DISPATCHER.
        MAIN_DISPATCHER = delegate;
    }

    /**
     * Assigned only in the static block, after which it holds either the built holder or null.
     */
    public static final TypographyHolder MAIN_DISPATCHER;
}
