/*
 * Tests for ArmorStartup, the static bookkeeping in its settings preferences, and for the
 * ArmorStability plugin. They cover the renderer flags put on Godot's command line, the staged
 * startup report, renderer preference bounds, device capabilities as JSON, and the abnormal-exit
 * summary. That summary comes from ApplicationExitInfo records joined with the Java crash a
 * default uncaught handler saves in "armor_stability". They also cover memory-pressure signals and
 * the rules that decide whether a previous start counts as incomplete and whether recovery is
 * offered. The game is started directly by class name, so these paths run without the launcher.
 */
package com.belronex.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Process;
import android.system.OsConstants;

import com.syvora.game.GameHost;
import com.syvora.game.GodotApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class StabilityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws ReflectiveOperationException {
        GameHost.newProcess();
    }

    @After
    public void noHandler() {
        // The game installs its own default uncaught handler (the crash test relies on it), so it
        // is cleared to keep it out of later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The engine starts GodotApp without the launcher. */
    @SuppressWarnings("unchecked")
    private ActivityController<GodotApp> game() throws ClassNotFoundException {
        // GameHost.start returns a controller with no fixed activity type, so it is cast;
        // GAME_ACTIVITY names the game's activity class.
        return (ActivityController<GodotApp>) GameHost.start(new Intent().setClassName(app, ArmorStartup.GAME_ACTIVITY));
    }

    private ArmorStability stability(ActivityController<GodotApp> game) {
        return GameHost.plugin(game.get(), "ArmorStability");
    }

    private static ApplicationExitInfo exit(int pid, int reason, long time) {
        // Pid, reason and timestamp vary per test. SIGSEGV (11), PSS 2048 and RSS 4096 are fixed
        // and reappear in the summary as "status=11" and "PSS 2048 KiB / RSS 4096 KiB".
        return ApplicationExitInfoBuilder.newBuilder().setProcessName("com.syvora.game").setPid(pid).setReason(reason)
                .setStatus(OsConstants.SIGSEGV).setPss(2048).setRss(4096).setTimestamp(time).build();
    }

    private List<String> memorySignals(ActivityController<GodotApp> game) {
        // Keeps only memory_pressure signals, which carry no arguments.
        return GameHost.signals(game.get()).stream().filter("ArmorStability.memory_pressure[]"::equals).toList();
    }

    @Test
    public void gameStartWithoutLauncherPutsSavedRendererOnCommandLine() throws Exception {
        // Renderer 1 becomes mobile/Vulkan flags and the "Mobile Vulkan" launch label, and
        // startup_renderer() reports it. safe_launch() stays false because this is not a safe
        // start.
        assertTrue(ArmorStartup.setRenderer(app, 1));
        var game = game();
        assertEquals(List.of("--rendering-method", "mobile", "--rendering-driver", "vulkan"), game.get().getGodot().getCommandLine());
        assertTrue(ArmorStartup.report(app).startsWith("应用启动 · Mobile Vulkan\n进入原生初始化"));
        assertEquals(1, stability(game).startup_renderer());
        assertFalse(stability(game).safe_launch());
    }

    @Test
    public void rendererFlagsGoBeforeSeparatorAndAutoLeavesCommandLine() throws Exception {
        ArmorStartup.setRenderer(app, 2);
        var line = List.of("a", "--", "b");
        // The flags for mode 2 go before "--", so arguments after the separator still end the
        // list.
        assertEquals(List.of("a", "--rendering-method", "gl_compatibility", "--rendering-driver", "opengl3", "--", "b"),
                stability(game()).getCommandLineParams(line));
        // A new process is needed so the second game reads the renderer setting changed just
        // below.
        GameHost.newProcess();
        ArmorStartup.setRenderer(app, 0);
        // Mode 0 (automatic) returns the list unchanged.
        assertEquals(line, stability(game()).getCommandLineParams(line));
    }

    @Test
    public void startupStagesReachReportAndFirstFrameClearsIncompleteCount() throws Exception {
        LaunchTest.unfinishedStart(false, 1);
        // The game start counts the seeded unfinished start, raising incomplete from 1 to 2.
        var stability = stability(game());
        var shared = ArmorStartup.settings(app);
        stability.startup_stage("载入车间", "Vulkan 1.1 · Adreno", false);
        assertEquals(2, shared.getInt("incomplete", 0));
        // Only a stage passed true clears the count; the earlier stage passed false left it at 2.
        stability.startup_stage("首帧", "", true);
        assertEquals(0, shared.getInt("incomplete", 0));
        // Stage durations vary, so "+N ms" is normalised to "+ms". The backend line takes the
        // detail from the stage that supplied one, and the previous start's stage log and exit
        // note follow under "前次启动".
        assertEquals("应用启动 · 自动推荐\n进入原生初始化 +ms\nGodot 初始化完成 +ms\n载入车间 +ms\n首帧 +ms\n"
                + "实际后端 Vulkan 1.1 · Adreno\n前次启动\n应用启动 · 自动推荐\n未取得系统退出原因",
                stability.startup_report().replaceAll("\\+\\d+ ms", "+ms"));
    }

    @Test
    public void rendererPreferenceKeepsOnlyKnownModes() throws Exception {
        var stability = stability(game());
        assertTrue(stability.set_renderer_preference(2));
        // Only 0 to 2 are accepted; 3 and -1 return false and leave the stored 2 in place.
        assertFalse(stability.set_renderer_preference(3));
        assertFalse(stability.set_renderer_preference(-1));
        assertEquals(2, stability.renderer_preference());
        // The preference is not the renderer of the start already running, which stays 0.
        assertEquals(0, stability.startup_renderer());
    }

    @Test
    public void deviceCapabilitiesAndBuildNumber() throws Exception {
        GameHost.vulkanDevice();
        var stability = stability(game());
        var device = new JSONObject(stability.device_capabilities());
        assertEquals(35, device.getInt("api"));
        // The core count is checked against the JVM's available processors.
        assertEquals(Runtime.getRuntime().availableProcessors(), device.getInt("cores"));
        assertEquals("1.1", device.getString("vulkan"));
        assertTrue(device.has("total_mib") && device.has("thermal"));
        assertEquals(1, stability.build_number());
    }

    @Test
    public void lastAbnormalExitJoinsJavaCrashThatHandlerSaved() throws Exception {
        // A no-op default handler is set before the game starts; the handler read back after the
        // start is the one that writes the crash record.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        var stability = stability(game());
        // This scene text is stored and later appears in the exit summary.
        stability.record_process_state("车间 · 履带");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException(new IllegalStateException("broken")));
        var crash = app.getSharedPreferences("armor_stability", 0);
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                exit(crash.getInt("pid", -1), ApplicationExitInfo.REASON_CRASH, crash.getLong("time", 0) + 500));
        var text = stability.last_abnormal_exit();
        assertTrue(text, text.startsWith("JAVA_CRASH (reason=4 status=11)\nPSS 2048 KiB / RSS 4096 KiB\n"));
        assertTrue(text, text.contains("\n车间 · 履带\njava.lang.RuntimeException <- java.lang.IllegalStateException\n  "));
    }

    @Test
    public void abnormalExitPrefersNativeCrashJustBeforeJavaCrashOfSamePid() throws Exception {
        var stability = stability(game());
        var manager = shadowOf(app.getSystemService(ActivityManager.class));
        // With no exit records, the summary is this fixed message.
        assertEquals("系统未记录可识别的异常退出。", stability.last_abnormal_exit());
        // Each record added is the newest.
        manager.addApplicationExitInfo(exit(7, ApplicationExitInfo.REASON_CRASH_NATIVE, 9_000));
        manager.addApplicationExitInfo(exit(7, ApplicationExitInfo.REASON_CRASH, 10_000));
        // A native crash at 9000 followed by a Java crash at 10000 for pid 7 is reported as
        // NATIVE_CRASH.
        assertTrue(stability.last_abnormal_exit().startsWith("NATIVE_CRASH"));
        // This low-memory exit from the ":remote" process and the user-requested exit of pid 9
        // both leave the answer unchanged.
        manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("com.syvora.game:remote")
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(12_000).build());
        manager.addApplicationExitInfo(exit(9, ApplicationExitInfo.REASON_USER_REQUESTED, 12_500));
        manager.addApplicationExitInfo(exit(7, ApplicationExitInfo.REASON_CRASH, 13_000));
        var text = stability.last_abnormal_exit();
        // The Java crash at 13000 is now reported instead of the earlier native crash. Its
        // timestamp prints as ISO UTC (13000 ms is 00:00:13Z), and because no scene was recorded
        // the summary ends with that note.
        assertTrue(text, text.startsWith("JAVA_CRASH") && text.endsWith("1970-01-01T00:00:13Z\n无当时的游戏场景记录"));
        manager.addApplicationExitInfo(exit(9, ApplicationExitInfo.REASON_LOW_MEMORY, 14_000));
        // A newer low-memory exit from the same process name is taken as the latest abnormal exit.
        assertTrue(stability.last_abnormal_exit().startsWith("LOW_MEMORY"));
    }

    @Test
    public void memoryPressureSignalsOnlyWhileMainLoopRuns() throws Exception {
        var game = game();
        app.onLowMemory();
        assertEquals(1, memorySignals(game).size());
        // After the game is destroyed, a further low-memory call adds no signal.
        game.destroy();
        app.onLowMemory();
        assertEquals(1, memorySignals(game).size());
    }

    @Test
    public void onlyCountingTrimLevelsSignalMemoryPressure() throws Exception {
        var game = game();
        // MODERATE and UI_HIDDEN trim levels must not signal.
        for (var level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN}) {
            app.onTrimMemory(level);
        }
        assertTrue(memorySignals(game).isEmpty());
        // Each of LOW, CRITICAL, BACKGROUND and COMPLETE signals once, giving 4.
        for (var level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_COMPLETE}) {
            app.onTrimMemory(level);
        }
        assertEquals(4, memorySignals(game).size());
    }

    @Test
    public void recoveryIsOfferedForUnfinishedStartsThatFailed() {
        var crash = new ArmorStartup.BootExit(ApplicationExitInfo.REASON_ANR, 0, 0, 0);
        var stopped = new ArmorStartup.BootExit(ApplicationExitInfo.REASON_USER_REQUESTED, 0, 0, 0);
        // When the first argument is false, recovery is never offered, even with a count of 3 and
        // a failure exit.
        assertFalse(ArmorStartup.offerRecovery(false, 3, true, crash));
        // With the first argument true, recovery is offered for a count of at least 1, for a true
        // third argument, or for a failure exit like ANR. A user-requested exit blocks it even
        // with a count of 3.
        assertFalse(ArmorStartup.offerRecovery(true, 0, false, null));
        assertTrue(ArmorStartup.offerRecovery(true, 1, false, null));
        assertTrue(ArmorStartup.offerRecovery(true, 0, true, null));
        assertFalse(ArmorStartup.offerRecovery(true, 3, true, stopped));
        assertTrue(ArmorStartup.offerRecovery(true, 0, false, crash));
        // A SIGSEGV signal counts as a boot failure and a SIGKILL signal does not, but a
        // low-memory exit counts even with SIGKILL.
        assertTrue(ArmorStartup.isBootFailure(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGSEGV));
        assertFalse(ArmorStartup.isBootFailure(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL));
        assertTrue(ArmorStartup.isBootFailure(ApplicationExitInfo.REASON_LOW_MEMORY, OsConstants.SIGKILL));
    }

    @Test
    public void onlyUnfinishedForegroundStartOfAnotherProcessAndThisBuildIsIncomplete() {
        var shared = ArmorStartup.settings(app);
        LaunchTest.unfinishedStart(false, 0);
        // The seeded record (other pid, build 1, not away, not ready) is incomplete.
        assertTrue(ArmorStartup.isIncomplete(app, shared));
        shared.edit().putBoolean("away", true).commit();
        // Each edit below breaks one condition and is undone by the next: away set, then ready
        // set, then a different build, then this process's own pid.
        assertFalse(ArmorStartup.isIncomplete(app, shared));
        shared.edit().putBoolean("away", false).putBoolean("ready", true).commit();
        assertFalse(ArmorStartup.isIncomplete(app, shared));
        shared.edit().putBoolean("ready", false).putLong("build", 2).commit();
        assertFalse(ArmorStartup.isIncomplete(app, shared));
        shared.edit().putLong("build", 1).putInt("pid", Process.myPid()).commit();
        assertFalse(ArmorStartup.isIncomplete(app, shared));
    }

    @Test
    public void beginCountsUnexplainedUnfinishedStartsAndCopiesOtherProcessLog() throws Exception {
        LaunchTest.unfinishedStart(false, 1);
        var game = game().get();
        var shared = ArmorStartup.settings(app);
        // Starting the game counted the unexplained start (1 to 2) and copied its stages to
        // previous_stages.
        assertEquals(2, shared.getInt("incomplete", 0));
        assertEquals("应用启动 · 自动推荐", shared.getString("previous_stages", ""));
        // begin with a second argument of true and no exit resets the count but keeps the copied
        // log.
        ArmorStartup.begin(game, true, null);
        assertEquals(0, shared.getInt("incomplete", 0));
        assertEquals("应用启动 · 自动推荐", shared.getString("previous_stages", ""));
        LaunchTest.unfinishedStart(false, 1);
        // BootExit fields format as reason 4 (REASON_CRASH), status 0, PSS 1 and RSS 2 KiB, and
        // the count is reset to 0.
        ArmorStartup.begin(game, false, new ArmorStartup.BootExit(ApplicationExitInfo.REASON_CRASH, 0, 1, 2));
        assertEquals(0, shared.getInt("incomplete", 0));
        assertEquals("Android 退出原因 4，状态 0，PSS/RSS 1/2 KiB", shared.getString("previous_exit", ""));
    }

    @Test
    public void startupJavaErrorNeedsSamePidAndNoOlderThanStart() {
        var crash = app.getSharedPreferences("armor_stability", 0);
        // With no crash record the result is the empty string.
        assertEquals("", ArmorStartup.startupJavaError(app));
        ArmorStartup.settings(app).edit().putInt("pid", 5).putLong("started", 1_000).commit();
        crash.edit().putInt("pid", 5).putLong("time", 999).putString("java", "java.lang.Error").commit();
        // A crash time of 999 is before the start at 1000, so it is ignored.
        assertEquals("", ArmorStartup.startupJavaError(app));
        crash.edit().putLong("time", 1_000).commit();
        // A crash at exactly the start time counts.
        assertEquals("java.lang.Error", ArmorStartup.startupJavaError(app));
        crash.edit().putInt("pid", 6).commit();
        // A crash from another pid is ignored.
        assertEquals("", ArmorStartup.startupJavaError(app));
    }
}
