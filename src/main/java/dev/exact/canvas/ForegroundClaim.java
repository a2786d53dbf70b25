/*
 * Records one foreground claim of a given kind, with its service types, origin, permit,
 * notification, callbacks and the time it was made. types and update change it and tell Claims;
 * release ends it once, and after that further changes are ignored. The $canvas accessors let
 * package code read and reset its state.
 */
package dev.exact.canvas;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;

import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function1;

public final class ForegroundClaim {
  private final Context application;
  private final boolean agent;
  private final String extension;
  private final String kind;
  private final Function1 lost;
  private Function1 notification;
  private final String origin;
  private final ForegroundPermit permit;
  private final Function1 promoted;
  private boolean released;
  /**
   * Wall-clock milliseconds at construction.
   */
  private final long since = System.currentTimeMillis();
  /**
   * Starts as EmptySet.INSTANCE and is replaced only through setTold$canvas.
   */
  private Set<String> told = EmptySet.INSTANCE;
  private Set<String> types;

  public ForegroundClaim(Context application, String kind, Set<String> types, String origin, ForegroundPermit permit, String extension, Function1 notification, Function1 lost, Function1 promoted, boolean agent) {
    this.application = application;
    this.kind = kind;
    this.origin = origin;
    this.permit = permit;
    this.extension = extension;
    this.notification = notification;
    this.lost = lost;
    this.promoted = promoted;
    this.agent = agent;
    this.types = types;
  }

  public final Context getApplication$canvas() {
    return this.application;
  }

  public final String getKind() {
    return this.kind;
  }

  public final String getOrigin() {
    return this.origin;
  }

  public final ForegroundPermit getPermit() {
    return this.permit;
  }

  public final String getExtension$canvas() {
    return this.extension;
  }

  public final Function1 getNotification$canvas() {
    return this.notification;
  }

  public final Function1 getLost$canvas() {
    return this.lost;
  }

  public final Function1 getPromoted$canvas() {
    return this.promoted;
  }

  public final boolean getAgent$canvas() {
    return this.agent;
  }

  public final long getSince() {
    return this.since;
  }

  public final boolean getReleased$canvas() {
    return this.released;
  }

  /**
   * Sets the flag directly, without calling Claims.release.
   */
  public final void setReleased$canvas(boolean released) {
    this.released = released;
  }

  public final Set<String> getTypes() {
    return this.types;
  }

  public final Set<String> getTold$canvas() {
    return this.told;
  }

  public final void setNotification$canvas(Function1 notification) {
    this.notification = notification;
  }

  public final void setTold$canvas(Set<String> told) {
    this.told = told;
  }

  public final void types(Set<String> types) {
    // Set.equals compares members, so a new set with the same entries does not notify Claims.
    if (!this.released && !types.equals(this.types)) {
      this.types = types;
      Claims.INSTANCE.changed(this);
    }
  }

  public final void update(Function1 notification) {
    // Replaces the notification and notifies Claims even when it is the same object.
    if (!this.released) {
      this.notification = notification;
      Claims.INSTANCE.changed(this);
    }
  }

  public final void release() throws JSONException {
    // Because the claim is marked released before Claims is called, a second release, or a types
    // or update call made during it, does nothing.
    if (!this.released) {
      this.released = true;
      Claims.INSTANCE.release(this);
    }
  }
}
