/*
 * A NativeModule used by the tests. It appends each call it receives to seen: "create <id>",
 * "destroy", "update", and lifecycle names. It also keeps what the host hands it: the event
 * emitter, the sizing object and any restored Bundle. Its views are TextViews whose text comes
 * from the props' text on create and update. That text is written to the state Bundle on
 * SAVE_INSTANCE_STATE and read back on CREATE when a state is given.
 */
package dev.exact.canvas;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * A module kind an app could declare: its views are TextViews showing the `text` prop, keep that
 * text as their saved state, and note every call the host makes.
 */
public final class ProbeModule implements NativeModule {
    public final List<String> seen = new ArrayList<>();
    public Function2<String, String, Unit> emit;
    public NativeViewSizing sizing;
    public Bundle restored;

    @Override
    public View create(Context context, JSONObject props, int id) {
        seen.add("create " + id);
        TextView view = new TextView(context);
        view.setText(props.optString("text"));
        return view;
    }

    @Override
    public View create(Context context, JSONObject props) {
        // Delegates with id 0, so this path is recorded as "create 0".
        return create(context, props, 0);
    }

    @Override
    public void destroy(View view) {
        seen.add("destroy");
    }

    @Override
    public int dragAxes(View view) {
        return 0;
    }

    @Override
    public void events(View view, Function2<? super String, ? super String, Unit> emit) {
        // An unchecked cast that relies on erasure, so tests can call emit with plain strings.
        this.emit = (Function2<String, String, Unit>) emit;
    }

    @Override
    public void lifecycle(View view, ViewLifecycle lifecycle, Bundle state) {
        seen.add(lifecycle.name());
        // A CREATE with a null state is a fresh view, so the text set from props is kept.
        if (lifecycle == ViewLifecycle.CREATE && state != null) {
            restored = state;
            ((TextView) view).setText(state.getString("text"));
        }
        if (lifecycle == ViewLifecycle.SAVE_INSTANCE_STATE) {
            // Writes into the Bundle the host passes, so that Bundle must not be null for this
            // event.
            state.putString("text", ((TextView) view).getText().toString());
        }
    }

    @Override
    public void sizing(View view, NativeViewSizing sizing) {
        this.sizing = sizing;
    }

    @Override
    public void update(View view, JSONObject props) {
        seen.add("update");
        ((TextView) view).setText(props.optString("text"));
    }
}
