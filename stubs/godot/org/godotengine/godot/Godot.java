// Stand-in for the Godot engine (native, not runnable here): holds the activity, the loaded
// plugins, the engine command line and the signals that the game's scripts would receive.
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private final List<Signal> signals = new CopyOnWriteArrayList<>();
    List<String> commandLine = List.of();

    Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Map<String, GodotPlugin> getPlugins() {
        return plugins;
    }

    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<String> getCommandLine() {
        return commandLine;
    }

    public List<Signal> getSignals() {
        return signals;
    }

    /**
     * Here a signal is only recorded and logged. In Godot it goes to the engine, which passes it
     * to the game's scripts.
     */
    public void emitSignal(String plugin, String name, Object... args) {
        var signal = new Signal(plugin, name, Arrays.asList(args));
        signals.add(signal);
        Log.i("godot", signal.toString());
    }

    public record Signal(String plugin, String name, List<Object> args) {
        @Override
        public String toString() {
            return plugin + "." + name + args;
        }
    }
}
