/*
 * Weakly tracks ExactForma objects so they can be told when placed or turned. watch adds each one
 * once, placed reaches every live one, and turned checks them and prunes collected entries.
 */
package dev.exact.canvas;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Formas {
  /**
   * Iterators walk a snapshot, so entries removed in turned do not disturb the loop in progress.
   */
  private static final CopyOnWriteArrayList<WeakReference<ExactForma>> all = new CopyOnWriteArrayList<>();
  public static final Formas INSTANCE = new Formas();
  private static final Handler main = new Handler(Looper.getMainLooper());

  private Formas() {
  }

  public final void watch(ExactForma forma) {
    for (WeakReference<ExactForma> reference : all) {
      // Matches by identity, so an object already tracked is not added twice.
      if (reference.get() == forma) {
        return;
      }
    }
    all.add(new WeakReference<>(forma));
  }

  public final void placed() {
    Iterator<WeakReference<ExactForma>> it = all.iterator();
    while (it.hasNext()) {
      ExactForma forma = it.next().get();
      // Collected entries are skipped here but left in the list.
      if (forma != null) {
        forma.placed$canvas();
      }
    }
  }

  public final void turned() {
    if (!all.isEmpty()) {
      Iterator<WeakReference<ExactForma>> it = all.iterator();
      while (it.hasNext()) {
        WeakReference<ExactForma> reference = it.next();
        ExactForma forma = reference.get();
        if (forma == null) {
          // Drops formas that are gone.
          all.remove(reference);
        } else {
          forma.check$canvas();
        }
      }
    }
  }

  public final Handler getMain() {
    return main;
  }
}
