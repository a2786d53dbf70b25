/*
 * Base for foreground services whose Capture, Location and Call subclasses differ only in the kind
 * they report; every start and destroy is passed to Claims.
 */
package dev.exact.canvas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {
  private int lastStartId;

  public final int getLastStartId() {
    return this.lastStartId;
  }

  public final void setLastStartId(int lastStartId) {
    this.lastStartId = lastStartId;
  }

  public final String getKind() {
    if (this instanceof Location) {
      return "location";
    }
    if (this instanceof Call) {
      return "call";
    }
    // The base class and Capture both report capture.
    return "capture";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not offered.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    this.lastStartId = startId;
    Claims.INSTANCE.started(this, intent);
    // A killed service is not recreated until it is started again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    Claims.INSTANCE.destroyed(this);
    super.onDestroy();
  }

  public static final class Capture extends ForegroundService {
  }

  public static final class Location extends ForegroundService {
  }

  public static final class Call extends ForegroundService {
  }
}
