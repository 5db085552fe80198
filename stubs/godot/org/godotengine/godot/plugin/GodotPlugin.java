// Stand-in for the Godot engine's plugin API (the engine is native and not served): the base of
// the game's Android plugins, with the callbacks that GodotActivity makes.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public List<String> getCommandLineParams(List<String> command) {
        return command;
    }

    public void onGodotSetupCompleted() {
    }

    public void onGodotMainLoopStarted() {
    }

    public void onGodotTerminating() {
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onMainDestroy() {
    }

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    /**
     * An undeclared signal is dropped silently here, whereas Godot's plugin API reports it as an
     * error.
     */
    protected void emitSignal(SignalInfo signal, Object... args) {
        // Only a signal that the plugin declared reaches the game's scripts.
        if (getPluginSignals().contains(signal)) godot.emitSignal(getPluginName(), signal.getName(), args);
    }
}
