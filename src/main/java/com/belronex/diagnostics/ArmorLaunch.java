/*
 * Decides how each game launch starts and offers a startup-recovery screen when it is needed.
 * onCreate goes straight to the game activity when ArmorStartup reports a game already active.
 * Otherwise it reads the stored settings and the last boot exit, then either launches at once or
 * builds the recovery page in code. Every recovery button except export ends in launch, which
 * records the chosen mode through ArmorStartup.begin before opening the game. Export goes through
 * the system document picker, and onActivityResult writes a UTF-8 text report to the chosen
 * document.
 */
package com.belronex.diagnostics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ArmorLaunch extends Activity {
    /**
     * Intent action that forces the recovery page even when offerRecovery would not show it.
     */
    private static final String RECOVER = "com.belronex.action.STARTUP_RECOVERY";
    /**
     * Request code that onActivityResult matches to recognise the result of the save-document
     * picker.
     */
    private static final int SAVE_DIAGNOSTICS = 16736;
    /**
     * Exit record of the previous boot, read once in onCreate and reused by launch and by the
     * exported report; it stays null when onCreate returned early for an active game.
     */
    private ArmorStartup.BootExit exit;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        var recovery = RECOVER.equals(getIntent().getAction());
        // A running game takes precedence: a requested recovery only produces a toast asking the
        // user to quit first, and the game activity is brought forward.
        if (ArmorStartup.gameActive()) {
            if (recovery) toast("请先退出当前游戏，再打开启动恢复。");
            openGame();
            return;
        }
        var preferences = ArmorStartup.settings(this);
        exit = ArmorStartup.lastBootExit(this, preferences);
        var safe = preferences.getBoolean("safe", false);
        // offerRecovery receives the incomplete flag, the stored incomplete count (0 if unset),
        // the safe flag and the exit record; the recovery action shows the page whatever it
        // returns.
        var recover = ArmorStartup.offerRecovery(ArmorStartup.isIncomplete(this, preferences), preferences.getInt("incomplete", 0), safe, exit)
                || recovery;
        if (!recover) {
            launch(false);
            return;
        }
        // The message is chosen in order: requested recovery, then a failed safe start (safe still
        // set), then an ordinary unfinished start.
        showRecovery(recovery ? "为下一次游戏启动选择设置。安全模式使用 Compatibility、超低画质和 30 FPS。"
                : safe ? "上次安全启动也未完成。可以尝试正常启动，或导出启动诊断。"
                : "上次游戏启动未完成。可以试用安全模式，或继续正常启动。");
    }

    private void launch(boolean safe) {
        // Runs before openGame so the chosen mode is recorded before the game's startup hooks read
        // launchMode.
        ArmorStartup.begin(this, safe, exit);
        openGame();
    }

    private void openGame() {
        // CLEAR_TOP with SINGLE_TOP reuses a game activity already in the task instead of stacking
        // a second one, and finish removes this activity so back does not return to it.
        startActivity(new Intent().setClassName(this, "com.syvora.game.GodotApp")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * The page is a dark full-height scroll view holding one vertical column: title, message, a
     * row of the two launch buttons, and a row with reset and export.
     */
    private void showRecovery(String message) {
        var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(Color.rgb(19, 24, 25));
        var page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_VERTICAL);
        var padding = dp(24);
        page.setPadding(padding, padding, padding, padding);
        scroll.addView(page);
        page.addView(label("装甲工程师 · 启动恢复", 25, Color.rgb(236, 191, 113)));
        var body = label(message, 16, Color.rgb(232, 233, 227));
        body.setPadding(0, dp(8), 0, dp(12));
        page.addView(body);
        var launch = new LinearLayout(this);
        page.addView(launch);
        button(launch, "正常启动", () -> launch(false));
        button(launch, "安全模式启动", () -> launch(true));
        var recovery = new LinearLayout(this);
        page.addView(recovery);
        button(recovery, "恢复默认图形并启动", () -> {
            // Launches only if the graphics reset was saved; on failure the page stays open and
            // shows a toast.
            if (ArmorStartup.resetGraphics(this)) launch(false);
            else toast("无法保存图形设置，请重试。");
        });
        button(recovery, "导出启动诊断", this::chooseDiagnosticFile);
        setContentView(scroll);
    }

    private TextView label(String text, int size, int color) {
        var view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private void button(LinearLayout row, String text, Runnable action) {
        var item = new Button(this);
        item.setText(text);
        item.setMinHeight(dp(50));
        item.setAllCaps(false);
        // Zero width with weight 1 splits each row evenly between its buttons.
        row.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        item.setOnClickListener(view -> action.run());
    }

    /**
     * Asks the system picker for a new text document with a suggested file name; a device without
     * a picker only gets a toast.
     */
    private void chooseDiagnosticFile() {
        var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain").putExtra(Intent.EXTRA_TITLE, "BelroNex-startup.txt");
        try {
            startActivityForResult(intent, SAVE_DIAGNOSTICS);
        } catch (ActivityNotFoundException ignored) {
            toast("无法打开系统文件保存界面。");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Ignores other request codes, a cancelled picker and a result without a document URI.
        if (request != SAVE_DIAGNOSTICS || result != RESULT_OK || intent == null || intent.getData() == null) return;
        // Report order: title, version and build line, one "key · value" line per capability, a
        // blank line, the startup report, the exit description, and the Java startup error only
        // when it is not empty.
        var text = new StringBuilder("装甲工程师 · 启动诊断\n")
                .append("游戏版本 ").append(ArmorStartup.versionName(this))
                .append(" · 构建 ").append(ArmorStartup.versionCode(this)).append('\n');
        for (var capability : ArmorStartup.capabilities(this).entrySet()) {
            text.append(capability.getKey()).append(" · ").append(capability.getValue()).append('\n');
        }
        text.append('\n').append(ArmorStartup.report(this)).append('\n')
                .append(ArmorStartup.exitDescription(exit));
        var startupError = ArmorStartup.startupJavaError(this);
        if (!startupError.isEmpty()) text.append('\n').append(startupError);
        try (var output = getContentResolver().openOutputStream(intent.getData(), "w")) {
            // A null stream is turned into an IOException so it shares the failure toast with
            // write errors and denied access.
            if (output == null) throw new IOException("document unavailable");
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
            toast("启动诊断已导出。");
        } catch (IOException | SecurityException error) {
            toast("无法保存启动诊断。");
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to whole pixels by the screen density, rounded; for example 24 dp at density
        // 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
