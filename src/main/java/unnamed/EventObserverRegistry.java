/*
 * Turns a map of observer methods to events into lists of methods for each event, and calls those
 * methods by reflection. callType picks the arguments: the receiver alone, or with the source, or
 * with the source and the event.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Maps observer methods to the lifecycle events they handle. */
public final class EventObserverRegistry {
	/**
	 * The map passed in, kept as given, keyed by ObserverMethod with LifecycleEvent values.
	 */
	public final HashMap methodToEvent;
	/**
	 * For each event, its methods in the iteration order of methodToEvent.
	 */
	public final HashMap eventToMethods;

	/** Invokes the given observer methods on the receiver. */
	public static void dispatchEvents(List observers, LifecycleSource source,
									  LifecycleEvent event, Object turn) {
		// A null list means no methods handle the event, so nothing is called.
		if (observers == null) {
			return;
		}

		// Iterate in reverse in order to invoke the methods in reverse registration
		// order
		for (int i = observers.size() - 1; i >= 0; i--) {
			ObserverMethod info = (ObserverMethod) observers.get(i);
			Method method = info.method;
			try {
				// A callType other than 0, 1 or 2 matches no case, and that method is skipped
				// without error.
				switch (info.callType) {
					case 0:
						method.invoke(turn);
						break;
					case 1:
						method.invoke(turn, source);
						break;
					case 2:
						method.invoke(turn, source, event);
						break;
				}
			} catch (InvocationTargetException e) {
				// The target's own exception becomes the cause, so the reflection wrapper is not
				// shown to callers.
				throw new RuntimeException("Failed to call observer method", e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public EventObserverRegistry(HashMap callbacks) {
		this.methodToEvent = callbacks;
		this.eventToMethods = new HashMap();
		// Methods are added in HashMap iteration order, so the reverse loop in dispatchEvents
		// walks them backwards in that order.
		for (Map.Entry entry : (Set<Map.Entry>) methodToEvent.entrySet()) {
			LifecycleEvent event = (LifecycleEvent) entry.getValue();
			List methods = (List) eventToMethods.get(event);
			if (methods == null) {
				methods = new ArrayList();
				this.eventToMethods.put(event, methods);
			}
			methods.add((ObserverMethod) entry.getKey());
		}
	}
}
