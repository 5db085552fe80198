// Stand-in for the Godot engine's host activity (the engine is native and not runnable here): it
// loads the plugins that the manifest names and makes their engine callbacks in order.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.godotengine.godot.plugin.GodotPlugin;

public abstract class GodotActivity extends Activity {
    private static final String PLUGIN = "org.godotengine.plugin.v2.";
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        try {
            var meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (var key : new TreeSet<>(meta.keySet())) {
                if (!key.startsWith(PLUGIN)) continue;
                var plugin = (GodotPlugin) Class.forName(meta.getString(key)).getConstructor(Godot.class).newInstance(godot);
                godot.getPlugins().put(plugin.getPluginName(), plugin);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("plugin load failed", error);
        }
        List<String> command = new ArrayList<>();
        for (var plugin : godot.getPlugins().values()) command = plugin.getCommandLineParams(command);
        godot.commandLine = command;
        for (var plugin : godot.getPlugins().values()) plugin.onGodotSetupCompleted();
        // Here the main-loop callback follows setup at once, inside onCreate, with no engine
        // running. In Godot it comes later, once the engine's main loop has started.
        for (var plugin : godot.getPlugins().values()) plugin.onGodotMainLoopStarted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (var plugin : godot.getPlugins().values()) plugin.onMainActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        for (var plugin : godot.getPlugins().values()) plugin.onMainDestroy();
        for (var plugin : godot.getPlugins().values()) plugin.onGodotTerminating();
        super.onDestroy();
    }

    public Godot getGodot() {
        return godot;
    }
}
