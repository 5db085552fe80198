/*
 * Plays the Android system's part for Robolectric tests. A launch goes from the manifest's
 * launcher intent to a resumed activity, and then on through the intent that activity started next
 * to the GodotApp it must open. State that a launch depends on is set first: a new pid with
 * ArmorStartup's static fields reset, and a declared Vulkan version. After the launch, the loaded
 * plugins and the recorded signals are read back through getGodot, and idle runs what the main
 * looper holds.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Does the Android host's part for tests: starts activities from intents, as the system would. */
public final class GameHost {
    private GameHost() {
    }

    /** A new process, with a pid of its own: clears what ArmorStartup keeps for the process. */
    public static void newProcess() throws ReflectiveOperationException {
        ShadowProcess.setPid(Process.myPid() + 1);
        var startup = Class.forName("com.belronex.diagnostics.ArmorStartup");
        for (var name : new String[] {"gameActive", "tracking", "safe", "trimCaches"}) {
            var field = startup.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the target works only for static fields. Booleans go back to false
            // and every other type to null, so a field of another primitive type, such as int,
            // would make set throw IllegalArgumentException.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    /** A device that declares Vulkan 1.1, as devices declare their features (Robolectric's has none). */
    public static void vulkanDevice() {
        var feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Vulkan packs the major version from bit 22 and the minor from bit 12, so 0x401000 is 1
        // << 22 plus 1 << 12, which is version 1.1.0.
        feature.version = 0x401000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
    }

    /** The launcher icon's intent: the manifest's MAIN/LAUNCHER activity. */
    public static Intent icon() {
        var context = RuntimeEnvironment.getApplication();
        // Gives null when the manifest has no MAIN/LAUNCHER activity, and start then fails for
        // want of a component.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that the intent names and takes it to resumed. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so an intent without one throws
        // NullPointerException, and asSubclass throws ClassCastException for a class that is not
        // an Activity.
        var type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Follows the intent that the activity started last, which must open GodotApp. */
    public static GodotApp follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off Robolectric's list, so each call sees the
        // next one. With none started it gives null and start throws.
        return (GodotApp) start(shadowOf(from).getNextStartedActivity()).get();
    }

    /** Runs what was posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
     * stores the result. A name that no plugin has gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T plugin(GodotApp game, String name) {
        return (T) game.getGodot().getPlugin(name);
    }

    /** The signals that the game's scripts received, as "Plugin.signal[args]". */
    public static List<String> signals(GodotApp game) {
        // collect builds a new list, so signals emitted after this call do not appear in it.
        return game.getGodot().getSignals().stream().map(Object::toString).collect(Collectors.toList());
    }
}
