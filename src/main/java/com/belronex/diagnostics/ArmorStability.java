/*
 * Godot plugin that ties the engine to ArmorStartup's startup state. Before the engine starts,
 * getCommandLineParams records a start if no game is active, logs a stage, and injects renderer
 * flags that match ArmorStartup.launchMode. While the main loop runs, ArmorStartup.trimCaches
 * holds a hook that emits the memory_pressure signal; termination clears it again. The
 * @UsedByGodot methods let game scripts read and change renderer and graphics-reset settings,
 * report stages and process state, and read capabilities, the build number and, on Android 11 and
 * later, the last abnormal exit the system recorded. Most return a neutral value when no activity
 * is attached.
 */
package com.belronex.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class ArmorStability extends GodotPlugin {
    /**
     * Only signal the plugin declares; it is emitted only through the trimCaches hook.
     */
    private static final SignalInfo MEMORY = new SignalInfo("memory_pressure");

    public ArmorStability(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "ArmorStability";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(MEMORY);
    }

    @Override
    public List<String> getCommandLineParams(List<String> command) {
        var activity = getActivity();
        // Without an activity the engine's arguments pass through unchanged and no stage is
        // recorded.
        if (activity == null) return command;
        // When gameActive is false, a normal (non-safe) start is recorded here with the last boot
        // exit before the mode is read.
        if (!ArmorStartup.gameActive()) {
            ArmorStartup.begin(activity, false, ArmorStartup.lastBootExit(activity, ArmorStartup.settings(activity)));
        }
        var mode = ArmorStartup.launchMode();
        // Logged before the AUTO early return, so every engine start with an activity records this
        // stage.
        ArmorStartup.stage(activity, "进入原生初始化", "", false, true);
        // AUTO keeps the engine's own renderer. COMPATIBILITY selects OpenGL, and any other mode
        // selects mobile/Vulkan.
        if (mode == ArmorStartup.AUTO) return command;
        var compatibility = mode == ArmorStartup.COMPATIBILITY;
        // Works on a copy, so the caller's list is left as it was.
        var updated = new ArrayList<>(command);
        // Renderer flags go before the "--" separator, or at the end when it is absent. For
        // example, [a, --, b] in COMPATIBILITY mode becomes [a, --rendering-method, gl_compatibility,
        // --rendering-driver, opengl3, --, b].
        var separator = updated.indexOf("--");
        updated.addAll(separator < 0 ? updated.size() : separator, Arrays.asList(
                "--rendering-method", compatibility ? "gl_compatibility" : "mobile",
                "--rendering-driver", compatibility ? "opengl3" : "vulkan"));
        return updated;
    }

    @Override
    public void onGodotSetupCompleted() {
        var activity = getActivity();
        if (activity != null) ArmorStartup.stage(activity, "Godot 初始化完成", "", false, false);
    }

    @Override
    public void onGodotMainLoopStarted() {
        // While set, calling the hook emits memory_pressure to the game; it is set only between
        // main-loop start and termination, so callers must expect null.
        ArmorStartup.trimCaches = () -> emitSignal(MEMORY);
    }

    @Override
    public void onGodotTerminating() {
        ArmorStartup.trimCaches = null;
    }

    @UsedByGodot
    public int renderer_preference() {
        var activity = getActivity();
        // Returns the stored renderer preference, or 0 without an activity.
        return activity == null ? 0 : ArmorStartup.renderer(activity);
    }

    @UsedByGodot
    public boolean set_renderer_preference(int mode) {
        var activity = getActivity();
        return activity != null && ArmorStartup.setRenderer(activity, mode);
    }

    @UsedByGodot
    public int startup_renderer() {
        // Reads launchMode, the same source getCommandLineParams used to pick renderer flags, not
        // the stored preference.
        return ArmorStartup.launchMode();
    }

    @UsedByGodot
    public boolean safe_launch() {
        return ArmorStartup.safe();
    }

    @UsedByGodot
    public boolean graphics_reset_pending() {
        var activity = getActivity();
        // The reset_graphics flag stays set until the game calls graphics_reset_finished, which
        // removes it.
        return activity != null && ArmorStartup.settings(activity).getBoolean("reset_graphics", false);
    }

    @UsedByGodot
    public void graphics_reset_finished() {
        var activity = getActivity();
        if (activity != null) ArmorStartup.settings(activity).edit().remove("reset_graphics").apply();
    }

    @UsedByGodot
    public String device_capabilities() {
        var activity = getActivity();
        if (activity == null) return "{}";
        // Serialises the capability map to a JSON object string; without an activity the result is
        // an empty object.
        return new JSONObject(ArmorStartup.capabilities(activity)).toString();
    }

    @UsedByGodot
    public long build_number() {
        var activity = getActivity();
        return activity == null ? 0 : ArmorStartup.versionCode(activity);
    }

    @UsedByGodot
    public void startup_stage(String stage, String detail, boolean failed) {
        var activity = getActivity();
        if (activity != null) ArmorStartup.stage(activity, stage, detail, failed, false);
    }

    @UsedByGodot
    public String startup_report() {
        var activity = getActivity();
        return activity == null ? "" : ArmorStartup.report(activity);
    }

    @UsedByGodot
    public void record_process_state(String summary) {
        var activity = getActivity();
        if (activity == null) return;
        // Kept in ArmorStartup on every Android version; before Android 11 this is the only copy.
        ArmorStartup.processState = summary;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var activityManager = activity.getSystemService(ActivityManager.class);
            var bytes = summary.getBytes(StandardCharsets.UTF_8);
            // The system copy is skipped when the UTF-8 bytes exceed 128, so a longer summary
            // lives only in processState; for example 43 three-byte CJK characters make 129 bytes.
            if (activityManager != null && bytes.length <= 128) {
                try {
                    activityManager.setProcessStateSummary(bytes);
                } catch (RuntimeException ignored) {
                    // The system summary is best effort.
                }
            }
        }
    }

    @UsedByGodot
    public String last_abnormal_exit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "系统低于 Android 11，无法读取退出历史。";
        var activity = getActivity();
        if (activity == null) return "";
        var activityManager = activity.getSystemService(ActivityManager.class);
        if (activityManager == null) return "";
        var packageName = activity.getPackageName();
        try {
            // Asks for up to 12 recent exit records of this package for any process id (pid 0).
            var exit = selectAbnormalExit(activityManager.getHistoricalProcessExitReasons(packageName, 0, 12), packageName);
            if (exit != null) {
                var label = label(exit.getReason());
                var bytes = exit.getProcessStateSummary();
                // The summary stored by record_process_state in that process is the default game
                // state.
                var gameState = bytes == null ? "无当时的游戏场景记录" : new String(bytes, StandardCharsets.UTF_8);
                var javaError = "";
                // For a Java crash, the armor_stability preferences replace the state and add the
                // Java error, but only when the saved pid matches and the saved time is within 10
                // seconds of the exit; for example, an exit at 100000 ms and a saved time of 95000
                // ms differ by 5000 and match.
                if (exit.getReason() == ApplicationExitInfo.REASON_CRASH) {
                    var preferences = activity.getSharedPreferences("armor_stability", Activity.MODE_PRIVATE);
                    if (exit.getPid() == preferences.getInt("pid", -1)
                            && Math.abs(exit.getTimestamp() - preferences.getLong("time", 0)) < 10_000) {
                        var savedState = preferences.getString("state", "");
                        if (!savedState.isEmpty()) gameState = savedState;
                        javaError = "\n" + preferences.getString("java", "");
                    }
                }
                // Locale.ROOT keeps the numbers in ASCII digits, and the timestamp prints as an
                // ISO-8601 UTC instant.
                return String.format(Locale.ROOT, "%s (reason=%d status=%d)\nPSS %d KiB / RSS %d KiB\n%s\n%s%s",
                        label, exit.getReason(), exit.getStatus(), exit.getPss(), exit.getRss(),
                        Instant.ofEpochMilli(exit.getTimestamp()), gameState, javaError);
            }
            return "系统未记录可识别的异常退出。";
        } catch (RuntimeException error) {
            return "系统退出历史暂不可用。";
        }
    }

    // A Java crash is replaced by a native crash of the same process recorded right before it.
    private static ApplicationExitInfo selectAbnormalExit(List<ApplicationExitInfo> exits, String packageName) {
        // Walks the exits newest first. The first one kept is returned at once unless it is a Java
        // crash; a Java crash becomes root, and later exits are scanned until one is over 2
        // seconds older. For example, a Java crash of pid 42 at 10000 ms followed by a native
        // crash of pid 42 at 9500 ms returns the native crash, while an exit at 7000 ms ends the
        // scan and returns root.
        ApplicationExitInfo root = null;
        for (var exit : exits) {
            // The process name must equal the package name, so exits of the package's other
            // processes and reasons without a label are skipped.
            if (!packageName.equals(exit.getProcessName()) || label(exit.getReason()).isEmpty()) continue;
            if (root == null) {
                if (exit.getReason() != ApplicationExitInfo.REASON_CRASH) return exit;
                root = exit;
                continue;
            }
            if (root.getTimestamp() - exit.getTimestamp() > 2_000) return root;
            if (exit.getPid() == root.getPid() && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) return exit;
        }
        return root;
    }

    private static String label(int reason) {
        // An empty label marks every other reason, such as a normal exit or a user request, which
        // selectAbnormalExit skips.
        return switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY";
            case ApplicationExitInfo.REASON_ANR -> "ANR";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH";
            case ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH";
            case ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "RESOURCE_LIMIT";
            default -> "";
        };
    }
}
