/*
 * Supplies the app's native modules as a map keyed by name. Companion.load returns an AppModules
 * map, which looks up the class exact.app.Modules by reflection and builds an instance of it only
 * when its entries are first read. available$canvas tells whether modules are declared, and for
 * AppModules it does this without building the instance. The typed get, containsKey, containsValue
 * and getOrDefault overloads take the untyped Map calls. For a key or value of the wrong type they
 * return false, null or the default.
 */
package dev.exact.canvas;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import unnamed.EmptyEntries;
import unnamed.LazyHolder;
import unnamed.ModuleMap;

/**
 * The native modules an app provides, by name.
 */
public interface NativeModules {
    Companion Companion = NativeModules.Companion.$$INSTANCE;

    Map<String, NativeModule> getModules();

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Each call returns a new map with its own pair of lazy values, so the class lookup and
         * the built instance are not shared between calls.
         */
        public final Map<String, NativeModule> load() {
            return new AppModules();
        }

        /**
         * Whether the app declares any modules: for the app's own modules, whether its modules class exists.
         */
        public final boolean available$canvas(Map<String, ? extends NativeModule> modules) {
            if (modules instanceof AppModules) {
                return ((AppModules) modules).getType() != null;
            }
            return !modules.isEmpty();
        }

        /**
         * The app's modules, found by name as {@code exact.app.Modules} and made when first read; empty when the class
         * is missing or cannot be made.
         */
        public static final class AppModules extends ModuleMap implements Map {
            private final Lazy type$delegate;
            private final Lazy entries$delegate;

            public AppModules() {
                this.type$delegate = new LazyHolder(new ReturnDispatch((byte) 1));
                this.entries$delegate = new LazyHolder(new ResumeStartDispatch(this, (byte) 2));
            }

            /**
             * Forwards to loadEntries, which builds the modules instance and reads its entries.
             */
            public static Set readEntries(AppModules modules) {
                return loadEntries(modules);
            }

            public static Class readType() {
                return loadType();
            }

            @Override
            public Set<Map.Entry<String, NativeModule>> getEntries() {
                // The cast is unchecked. The first read produces the entry set, and later reads
                // return the same lazy value, so one map builds the modules instance at most once.
                return (Set) this.entries$delegate.getValue();
            }

            @Override
            public final boolean containsKey(Object key) {
                // A non-String key can never match, so false is returned without any lookup.
                if (!(key instanceof String)) {
                    return false;
                }
                return containsKey((String) key);
            }

            @Override
            public final boolean containsValue(Object value) {
                if (!(value instanceof NativeModule)) {
                    return false;
                }
                return containsValue((NativeModule) value);
            }

            public final NativeModule get(Object key) {
                if (!(key instanceof String)) {
                    return null;
                }
                return get((String) key);
            }

            @Override
            public final Object getOrDefault(Object key, Object defaultValue) {
                if (!(key instanceof String)) {
                    return defaultValue;
                }
                // The caller's default must be a NativeModule or null, because it is cast before
                // the typed overload runs.
                return getOrDefault((String) key, (NativeModule) defaultValue);
            }

            public boolean containsKey(String key) {
                return super.containsKey(key);
            }

            public boolean containsValue(NativeModule value) {
                return super.containsValue(value);
            }

            public NativeModule get(String key) {
                return (NativeModule) super.get(key);
            }

            public NativeModule getOrDefault(String key, NativeModule defaultValue) {
                // Uses the inherited Map default, which returns defaultValue only when get gives
                // null and the key is absent.
                return (NativeModule) super.getOrDefault(key, defaultValue);
            }

            public final NativeModule getOrDefault(Object key, NativeModule defaultValue) {
                if (!(key instanceof String)) {
                    return defaultValue;
                }
                return getOrDefault((String) key, defaultValue);
            }

            public final Class<?> getType() {
                return (Class) this.type$delegate.getValue();
            }

            private static final Class loadType() {
                try {
                    // Passing false loads the class without running its static initializers, and
                    // the lookup uses this interface's class loader. A ClassNotFoundException
                    // gives null, which callers read as no modules class.
                    return Class.forName("exact.app.Modules", false, NativeModules.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }

            private static final Set loadEntries(AppModules modules) {
                Class type = modules.getType();
                Set empty = EmptyEntries.INSTANCE;
                if (type == null) {
                    return empty;
                }
                try {
                    // This needs an accessible no-argument constructor, and the cast needs the
                    // class to implement NativeModules. Any failure, including a
                    // ClassCastException, is caught below.
                    Object made = type.getDeclaredConstructor().newInstance();
                    return ((NativeModules) made).getModules().entrySet();
                } catch (Exception e) {
                    // Reflection wraps a constructor's own exception in InvocationTargetException,
                    // so it is unwrapped so that the log names the real cause.
                    Throwable cause = e;
                    if (e instanceof InvocationTargetException) {
                        Throwable target = ((InvocationTargetException) e).getTargetException();
                        if (target != null) {
                            cause = target;
                        }
                    }
                    Log.e("exact", "native modules: exact.app.Modules could not be made: " + cause);
                    // On any failure the map reads as empty instead of throwing.
                    return empty;
                }
            }
        }
    }
}
