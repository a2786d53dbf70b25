/*
 * Runs the app as an ExactActivity. It loads the native module map once per instance, turns input
 * on, returns the default pickers and no video callback, and builds an agent drive from the launch
 * intent extras. On creation it replaces a sensor-free orientation request with a fixed landscape
 * or portrait one, chosen from the display's physical shape.
 */
package dev.exact.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;

import dev.exact.canvas.AgentDrive;
import dev.exact.canvas.Drive;
import dev.exact.canvas.ExactActivity;
import dev.exact.canvas.NativeModules;
import dev.exact.canvas.Pickers;

import java.util.Map;

import unnamed.Defaults;
import unnamed.Equality;
import unnamed.PickerHost;
import unnamed.PickerHosts;
import unnamed.ResultCallback;

public final class MainActivity extends ExactActivity {
    /**
     * Static, so the first drive that is built outlives activity recreation, and every later
     * instance returns it whatever its own intent extras say.
     */
    public static AgentDrive agentDrive;
    public final boolean input = true;
    public final Map modules = NativeModules.Companion.load();

    @Override
    public final Drive drive(ResultCallback callback) {
        AgentDrive existing = agentDrive;
        if (existing != null) {
            return existing;
        }
        String agent = getIntent().getStringExtra("agent");
        if (agent == null) {
            return null;
        }
        // The seed-wait flag is true only when the extra is exactly "1"; any other value, or no
        // extra, gives false.
        return agentDrive = new AgentDrive(agent, Equality.areEqual(getIntent().getStringExtra("x_agent_seed_wait"), "1"));
    }

    @Override
    public final boolean getInput() {
        return this.input;
    }

    @Override
    public final Map getModules() {
        return this.modules;
    }

    @Override
    public final Pickers getPickers() {
        PickerHost host = PickerHosts.current;
        return Defaults.pickers;
    }

    @Override
    public final ResultCallback getVideo() {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolve the requested orientation from the display's physical shape.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
            Display display = getDisplay();
            Display.Mode mode = display == null ? null : display.getMode();
            boolean landscape;
            if (mode != null) {
                landscape = mode.getPhysicalHeight() < mode.getPhysicalWidth();
            } else {
                landscape = false;
            }
            // A 1080x2400 panel has height above width, so portrait is requested, and a missing
            // display mode also falls back to portrait.
            setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
