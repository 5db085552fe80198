/*
 * Robolectric tests of the launch path from the icon or the recovery shortcut. A plain start opens
 * a launcher that finishes and hands over to GodotApp with three plugins loaded. When stored
 * settings show an unfinished start from another process of this build, the launcher instead shows
 * a recovery screen whose buttons choose safe, normal or reset-graphics starts, or export
 * diagnostics. unfinishedStart seeds those settings, find walks the view tree for a text, and
 * press clicks a button and follows the activity it started. Every test begins with
 * GameHost.newProcess(), and StabilityTest reuses unfinishedStart.
 */
package com.belronex.diagnostics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvora.game.GameHost;
import com.syvora.game.GodotApp;
import com.syvora.game.R;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The recovery action; the shortcut test shows that resolving it within this package lands on
     * ArmorLaunch.
     */
    private static final String RECOVER = "com.belronex.action.STARTUP_RECOVERY";

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Runs before every test, so each test starts from a fresh process state and the seeded
        // settings of one test decide what the next launcher shows.
        GameHost.newProcess();
    }

    /** A start in another process of this build that never reached its first frame. */
    static void unfinishedStart(boolean safe, int incomplete) {
        // The pid is this process plus 1000, so the record counts as another process's start;
        // build 1 matches this build's number, and a start that counts as incomplete also needs
        // "away" and "ready" unset (see StabilityTest). The stages text reappears as the previous
        // start's log, and commit() writes before the launcher reads.
        ArmorStartup.settings(RuntimeEnvironment.getApplication()).edit().putInt("pid", Process.myPid() + 1000)
                .putLong("build", 1).putLong("started", 1_000).putInt("incomplete", incomplete).putBoolean("safe", safe)
                .putString("stages", "应用启动 · 自动推荐").commit();
    }

    private static Intent recovery() {
        // An explicit class together with the action, so the intent reaches ArmorLaunch without
        // resolution, as the shortcut would.
        return new Intent(RECOVER).setClassName(RuntimeEnvironment.getApplication(), ArmorLaunch.class.getName());
    }

    private static TextView find(View view, String text) {
        // Depth-first search by exact text: a TextView, which includes buttons, matches before its
        // children are searched, and the first match in child order wins. It returns null when
        // nothing matches, which tests check with != null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            var found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static GodotApp press(Activity launcher, String button) throws ClassNotFoundException {
        // A missing button makes find return null and this click throw, which fails the test;
        // follow then yields the GodotApp the click started.
        find(launcher.getWindow().getDecorView(), button).performClick();
        return GameHost.follow(launcher);
    }

    @Test
    public void iconOpensGameThatLoadsPluginsAndLogsStart() throws Exception {
        // With no seeded record the launcher finishes at once and the game carries the theme set
        // in GodotApp.onCreate. The log begins with the launch stage label for the automatic
        // renderer, then the native-init and Godot-init stages.
        var launcher = GameHost.start(GameHost.icon()).get();
        var game = GameHost.follow(launcher);
        assertTrue(launcher.isFinishing());
        assertEquals(R.style.GodotAppMainTheme, (int) shadowOf(game).callGetThemeResId());
        assertEquals(Set.of("ArmorStability", "ArmorShare", "ArmorTapTap"), game.getGodot().getPlugins().keySet());
        var log = ArmorStartup.report(game);
        assertTrue(log, log.startsWith("应用启动 · 自动推荐\n进入原生初始化"));
        assertTrue(log, log.contains("\nGodot 初始化完成"));
    }

    @Test
    public void unfinishedStartOffersRecoveryAndSafeStart() throws Exception {
        // A normal start with an incomplete count of 1 brings up the recovery message. Pressing
        // the safe-mode button puts compatibility/OpenGL 3 flags on the command line and sets
        // safe_launch().
        unfinishedStart(false, 1);
        var launcher = GameHost.start(GameHost.icon()).get();
        var root = launcher.getWindow().getDecorView();
        assertFalse(launcher.isFinishing());
        assertTrue(find(root, "上次游戏启动未完成。可以试用安全模式，或继续正常启动。") != null);
        var game = press(launcher, "安全模式启动");
        ArmorStability stability = GameHost.plugin(game, "ArmorStability");
        assertEquals(List.of("--rendering-method", "gl_compatibility", "--rendering-driver", "opengl3"),
                game.getGodot().getCommandLine());
        assertTrue(stability.safe_launch());
    }

    @Test
    public void recoveryButtonsStartNormallyOrWithResetGraphics() throws Exception {
        // An unfinished safe start is offered recovery even with an incomplete count of 0; its
        // message differs from the one for a normal start.
        unfinishedStart(true, 0);
        var launcher = GameHost.start(GameHost.icon()).get();
        assertTrue(find(launcher.getWindow().getDecorView(), "上次安全启动也未完成。可以尝试正常启动，或导出启动诊断。") != null);
        ArmorStability stability = GameHost.plugin(press(launcher, "正常启动"), "ArmorStability");
        assertFalse(stability.safe_launch());
        // Preference 2 is stored here so the reset button below can be seen to bring it back to 0.
        assertTrue(stability.set_renderer_preference(2));

        // A fresh process is needed here; with the game still running, the recovery shortcut would
        // only bring the game forward (see the next test).
        GameHost.newProcess();
        launcher = GameHost.start(recovery()).get();
        stability = GameHost.plugin(press(launcher, "恢复默认图形并启动"), "ArmorStability");
        assertEquals(0, stability.renderer_preference());
        // The reset stays pending until the game calls graphics_reset_finished().
        assertTrue(stability.graphics_reset_pending());
        stability.graphics_reset_finished();
        assertFalse(stability.graphics_reset_pending());
    }

    @Test
    public void recoveryShortcutShowsScreenOrBringsRunningGameForward() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // The action resolves, within the package, to ArmorLaunch.
        var target = context.getPackageManager().resolveActivity(new Intent(RECOVER).setPackage(context.getPackageName()), 0);
        assertEquals(ArmorLaunch.class.getName(), target.activityInfo.name);
        var launcher = GameHost.start(recovery()).get();
        assertTrue(find(launcher.getWindow().getDecorView(), "装甲工程师 · 启动恢复") != null);
        // This screen is shown even with no unfinished start, because it was opened by the
        // recovery shortcut.
        assertTrue(find(launcher.getWindow().getDecorView(), "为下一次游戏启动选择设置。安全模式使用 Compatibility、超低画质和 30 FPS。") != null);

        var game = press(launcher, "正常启动");
        // With the game from the previous press still running, the recovery shortcut shows a
        // toast, finishes, and restarts the game's component instead of showing the screen.
        launcher = GameHost.start(recovery()).get();
        assertEquals("请先退出当前游戏，再打开启动恢复。", ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertEquals(game.getComponentName(), shadowOf(launcher).getNextStartedActivity().getComponent());
    }

    @Test
    public void exportWritesDiagnosticsToChosenDocument() throws Exception {
        unfinishedStart(false, 1);
        var context = RuntimeEnvironment.getApplication();
        // A crash record with the same pid as the seeded start (myPid + 1000) and a time of 2000,
        // not earlier than its start time of 1000. startupJavaError therefore returns the class
        // name, which shows up in the exported text.
        context.getSharedPreferences("armor_stability", 0).edit().putInt("pid", Process.myPid() + 1000)
                .putLong("time", 2_000).putString("java", "java.lang.IllegalStateException").commit();
        // Gives the device Vulkan 1.1, which the export lists as "vulkan · 1.1".
        GameHost.vulkanDevice();
        var launcher = GameHost.start(GameHost.icon()).get();
        find(launcher.getWindow().getDecorView(), "导出启动诊断").performClick();
        // The export button asks for a save location through ACTION_CREATE_DOCUMENT; the result is
        // sent back below.
        var save = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        var document = Uri.parse("content://com.android.externalstorage.documents/document/startup.txt");
        var written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(document, written);

        // A cancelled choice writes nothing and shows no toast.
        shadowOf(launcher).receiveResult(save, Activity.RESULT_CANCELED, null);
        assertEquals(0, written.size());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(launcher).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        var text = written.toString(UTF_8);
        // The text is UTF-8: a title line, then the game version and build 1, then the device
        // model.
        assertTrue(text, text.startsWith("装甲工程师 · 启动诊断\n游戏版本 1.0 · 构建 1\nmodel · "));
        assertTrue(text, text.contains("\nvulkan · 1.1\n"));
        assertTrue(text, text.contains("\n应用启动 · 自动推荐\n未取得系统退出原因\njava.lang.IllegalStateException"));
        assertEquals("启动诊断已导出。", ShadowToast.getTextOfLatestToast());

        // A URI with no registered output stream fails to open, and the user gets the save-failure
        // toast.
        shadowOf(launcher).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://missing/doc")));
        assertEquals("无法保存启动诊断。", ShadowToast.getTextOfLatestToast());
    }
}
