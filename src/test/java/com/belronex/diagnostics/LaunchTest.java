package com.belronex.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvora.game.GameHost;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        GameHost.newProcess();
    }

    @Test
    public void iconOpensGameThatLoadsPluginsAndLogsStart() throws Exception {
        var launcher = GameHost.start(GameHost.icon()).get();
        var game = GameHost.follow(launcher);
        assertTrue(launcher.isFinishing());
        assertEquals(Set.of("ArmorStability", "ArmorShare", "ArmorTapTap"), game.getGodot().getPlugins().keySet());
        var log = ArmorStartup.report(game);
        assertTrue(log, log.startsWith("应用启动 · 自动推荐\n进入原生初始化"));
        assertTrue(log, log.contains("\nGodot 初始化完成"));
    }
}
