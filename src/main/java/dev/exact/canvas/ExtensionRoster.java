/*
 * Maps extension names to Function1 values; an implementer must supply only getExtensions, since config,
 * the start-at-load list and views have shared defaults.
 */
package dev.exact.canvas;

import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public interface ExtensionRoster {

  Map<String, Function1<ExtensionContext, ExactExtension>> getExtensions();

  default Map<String, String> getConfig() {
    return MapsKt.emptyMap();
  }

  default List<String> getStartAtLoad() {
    return EmptyList.INSTANCE;
  }

  default Map<String, String> getViews() {
    return MapsKt.emptyMap();
  }
}
