/*
 * Records one foreground claim of a given kind, with its service types, origin, permit,
 * notification, callbacks and the time it was made. types and update change it and tell Claims;
 * release ends it once, and after that further changes are ignored. The accessors let package
 * code read and reset its state.
 */
package dev.exact.canvas;

import android.app.Notification;
import android.content.Context;

import java.util.Set;

import org.json.JSONException;

import kotlin.collections.EmptySet;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ForegroundClaim {
  private final Context application;
  private final boolean agent;
  private final String extension;
  private final String kind;
  private final Function1<String, Unit> lost;
  private Function1<Notification.Builder, Unit> notification;
  private final String origin;
  private final ForegroundPermit permit;
  private final Function1<ForegroundClaim, Unit> promoted;
  private boolean released;
  /**
   * Wall-clock milliseconds at construction.
   */
  private final long since = System.currentTimeMillis();
  /**
   * Starts as EmptySet.INSTANCE and is replaced only through setTold.
   */
  private Set<String> told = EmptySet.INSTANCE;
  private Set<String> types;

  public ForegroundClaim(Context application, String kind, Set<String> types, String origin, ForegroundPermit permit, String extension, Function1<Notification.Builder, Unit> notification, Function1<String, Unit> lost, Function1<ForegroundClaim, Unit> promoted, boolean agent) {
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

  public final Context getApplication() {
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

  public final String getExtension() {
    return this.extension;
  }

  public final Function1<Notification.Builder, Unit> getNotification() {
    return this.notification;
  }

  public final Function1<String, Unit> getLost() {
    return this.lost;
  }

  public final Function1<ForegroundClaim, Unit> getPromoted() {
    return this.promoted;
  }

  public final boolean getAgent() {
    return this.agent;
  }

  public final long getSince() {
    return this.since;
  }

  public final boolean getReleased() {
    return this.released;
  }

  /**
   * Sets the flag directly, without calling Claims.release.
   */
  public final void setReleased(boolean released) {
    this.released = released;
  }

  public final Set<String> getTypes() {
    return this.types;
  }

  public final Set<String> getTold() {
    return this.told;
  }

  public final void setNotification(Function1<Notification.Builder, Unit> notification) {
    this.notification = notification;
  }

  public final void setTold(Set<String> told) {
    this.told = told;
  }

  public final void types(Set<String> types) {
    // Set.equals compares members, so a new set with the same entries does not notify Claims.
    if (!this.released && !types.equals(this.types)) {
      this.types = types;
      Claims.INSTANCE.changed(this);
    }
  }

  public final void update(Function1<Notification.Builder, Unit> notification) {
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
