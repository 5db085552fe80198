/*
 * Runs the app's launch once, end to end, and prints what came of it. It starts the launcher
 * activity and follows the activity that one started into GodotApp. It then prints the plugins,
 * the engine command line, ArmorStability's startup report and the signals recorded by then.
 */
package com.syvora.game;

import android.app.Activity;

import com.belronex.diagnostics.ArmorStability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as README gives it: {@code mvn -q test -Dtest=GameStart}. It taps the launcher
 * icon under Robolectric, follows ArmorLaunch into GodotApp and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        var icon = GameHost.icon();
        Activity launcher = GameHost.start(icon).get();
        // isFinishing is true when the launcher called finish during its setup.
        System.out.println("tapped " + icon.getComponent().getClassName() + ", finishing: " + launcher.isFinishing());
        var game = GameHost.follow(launcher);
        var godot = game.getGodot();
        System.out.println("opened " + game.getClass().getName());
        System.out.println("plugins " + godot.getPlugins().keySet());
        System.out.println("engine command line " + godot.getCommandLine());
        // The type here picks the target of plugin's unchecked cast, so a plugin of another class
        // throws ClassCastException on this line.
        ArmorStability stability = GameHost.plugin(game, "ArmorStability");
        System.out.println("startup_report()\n" + stability.startup_report());
        System.out.println("signals " + GameHost.signals(game));
    }
}
