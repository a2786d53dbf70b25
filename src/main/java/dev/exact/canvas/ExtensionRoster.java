/*
 * Maps extension names to og0 values; an implementer must supply only getExtensions, since config,
 * the start-at-load list and views have shared defaults.
 */
package dev.exact.canvas;

import java.util.List;
import java.util.Map;

import unnamed.e60;
import unnamed.f60;
import unnamed.og0;

public interface ExtensionRoster {

  Map<String, og0> getExtensions();

  default Map<String, String> getConfig() {
    return f60.d;
  }

  default List<String> getStartAtLoad() {
    return e60.d;
  }

  default Map<String, String> getViews() {
    return f60.d;
  }
}
