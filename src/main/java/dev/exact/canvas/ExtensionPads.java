/*
 * Gives an extension access to the shared Pads object, attaching it to the stored application
 * context before listing or watching.
 */
package dev.exact.canvas;

import android.content.Context;

import java.util.List;

import kotlin.Pair;

import kotlin.jvm.functions.Function0;

public final class ExtensionPads {
  private final Context application;

  public ExtensionPads(Context application) {
    this.application = application;
  }

  public final Integer getCurrent() {
    int current = Pads.INSTANCE.getCurrent();
    // A negative current means none and comes back as null.
    if (current >= 0) {
      return current;
    }
    return null;
  }

  public final List<Pair<Integer, String>> list() {
    return Pads.INSTANCE.attach(this.application).list();
  }

  public final float[] reading(int pad) {
    return Pads.INSTANCE.values(pad);
  }

  public final void watch(Object owner, Function0 callback) {
    Pads.INSTANCE.attach(this.application).watch(owner, callback);
  }

  /**
   * Unwatching needs no attach.
   */
  public final void unwatch(Object owner) {
    Pads.INSTANCE.unwatch(owner);
  }
}
