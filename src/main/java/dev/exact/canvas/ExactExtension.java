/*
 * Base class for extensions, where every hook except later(driver, request, done) has a default,
 * most of them a no-op. The longer later and bound overloads step down by dropping origin and then
 * range. A subclass that overrides only the short form therefore still receives calls made through
 * the long ones. Defaults that refuse work do so visibly: view throws, picture reports
 * NotSupportedError, and destroy calls its callback at once.
 */
package dev.exact.canvas;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Callback;
import unnamed.ErrorCallback;
import unnamed.HashUtil;
import unnamed.ResultCallback;

public abstract class ExactExtension {
    private final ExtensionContext context;

    public final ExtensionContext getContext() {
        return this.context;
    }

    public abstract void later(String driver, JSONObject request, ResultCallback done) throws JSONException;

    public void release(String id) {
    }

    public void cancel(int connection) {
    }

    public void dispose(List<String> connections) throws JSONException {
    }

    public void displayed(String target, boolean displayed, Cause origin) {
    }

    public void bound(String driver, String id, String target, Cause origin) {
    }

    public void clock() {
    }

    public void paused() {
    }

    public void resumed() {
    }

    public void foreground(boolean show) {
    }

    public void orientation(int orientation) {
    }

    /**
     * Throws IllegalArgumentException naming this class and the tag, so an extension that serves
     * views must override this.
     */
    public View view(String tag, String driver, String id, Context context, JSONObject spec, ErrorCallback fail) {
        throw new IllegalArgumentException(HashUtil.concat(this.getClass().getName(), " serves no view ", tag));
    }

    /**
     * Fails through the callback with a null first argument and the error name NotSupportedError.
     */
    public void picture(String picture, int width, int height, String file, boolean hardened, ErrorCallback fail) {
        fail.invoke(null, "NotSupportedError");
    }

    public void permissions(JSONObject status) {
    }

    /**
     * Drops origin and forwards to the four-argument form.
     */
    public void bound(String driver, String id, String target, Object range, Cause origin) {
        this.bound(driver, id, target, origin);
    }

    /**
     * Drops origin and forwards to the four-argument form, which in turn drops range.
     */
    public void later(String driver, JSONObject request, Object range, Cause origin, ResultCallback done) throws JSONException {
        this.later(driver, request, range, done);
    }

    public void later(String driver, JSONObject request, Object range, ResultCallback done) throws JSONException {
        this.later(driver, request, done);
    }

    public void displayed(String driver, String id, boolean displayed, Cause origin) {
    }

    public void release(String id, JSONObject args) {
    }

    public void sizing(View view, NativeViewSizing sizing) {
    }

    public void update(View view, JSONObject props) {
    }

    public void destroyView(View view) {
    }

    /**
     * Completes at once by invoking the callback.
     */
    public void destroy(Callback done) {
        done.invoke();
    }

    public void viewLifecycle(View view, ViewLifecycle lifecycle, Bundle state) {
    }

    public void webauthnField(EditText view, boolean show) {
    }

    public void woke(String event, String data) {
    }

    public int dragAxes(View view) {
        return 0;
    }

    public void preferred(JSONObject preferred) {
    }

    public ExactExtension(ExtensionContext context) {
        this.context = context;
    }
}
