/*
 * Exposes a Godot plugin that runs TapTap compliance verification as a chain of UI-thread steps.
 * authenticate initializes the SDK once, then logs in (reusing a cached account when present),
 * then starts real-name certification. It emits auth_stage codes along the way and an
 * access_result code when the attempt ends. Each new attempt or reset bumps generation, and
 * callbacks tagged with an older value are dropped. A stored consent choice is kept separately in
 * SharedPreferences.
 */
package com.belronex.taptap;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.themis.lite.LogUtil;
import com.taptap.sdk.themis.lite.ThemisLite;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Android TapTap 合规认证插件
 *
 * SDK 采用懒加载：首次 authenticate(true) 时才初始化。
 *
 * Godot 单例接口：
 *   authenticate(accepted: bool)    — 同意进入 / 拒绝返回；跑整个流程
 *   read_policy_record() -> String  — 读持久化决策（未写入时为 ""）
 *   write_policy_record(string) -> bool — 写入持久化决策
 *   end_session(release: bool)      — 结束会话；release=true 同时登出账号
 *
 * 返回码（access_result 信号）：
 *   9002 → 用户拒绝或取消登录
 *   9003 → 客户端配置为空
 *   1200 → SDK 初始化、登录或实名启动失败
 *   其余 → 合规回调给出的结果码（500 时会话保持活跃）
 *
 * auth_stage 信号（阶段码 10/20/30）：
 *   10 → SDK 初始化中
 *   20 → 登录中
 *   30 → 实名认证中
 */
public final class ArmorTapTap extends GodotPlugin {

  /**
   * The consent choice lives under a single key in this private preferences file.
   */
  private static final String PREFS = "armored_engineer_privacy";
  private static final String KEY_CHOICE = "choice";

  /** access_result(code) —— 核验流程终态 */
  private final SignalInfo result = new SignalInfo("access_result", Integer.class);
  /** auth_stage(code) —— 初始化/登录/实名阶段码 */
  private final SignalInfo stage = new SignalInfo("auth_stage", Integer.class);
  /** 内部递增代号 —— 回调中比对代号，过期的回调直接丢弃 */
  private int generation;
  /** 防止并发 authenticate */
  private boolean requesting;
  /** 上次结果为 500 时保持会话活跃，继续接收合规回调 */
  private boolean active;
  /** Activity 是否已销毁 */
  private boolean destroyed;
  /** TapTapSdk 是否已初始化成功 */
  private boolean initialized;
  /** SDK init 进行中、等待 InitCallback 返回 */
  private boolean initializing;
  /** TapTapKit + ThemisLite + LogUtil 是否已创建 */
  private boolean componentsCreated;
  /** 合规结果回调，替换或结束会话时注销 */
  private TapTapComplianceCallback compliance;

  public ArmorTapTap(Godot godot) { super(godot); }

  @Override
  public String getPluginName() { return "ArmorTapTap"; }

  @Override
  public Set<SignalInfo> getPluginSignals() {
    // Builds a fresh set on each call; both signals carry one Integer code.
    return new HashSet<>(Arrays.asList(result, stage));
  }

  private SharedPreferences storage() {
    // Needs a live activity, so every caller checks getActivity() for null first.
    return getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** 读持久化决策，未写入时返回 "" */
  @UsedByGodot
  public String read_policy_record() {
    // Without an activity there is no preferences store, so this case reads the same as an unset
    // record.
    if (getActivity() == null) return "";
    return storage().getString(KEY_CHOICE, "");
  }

  /** 持久化决策 */
  @UsedByGodot
  public boolean write_policy_record(String choice) {
    if (getActivity() == null) return false;
    // commit writes synchronously, and its success flag becomes the value returned to Godot.
    return storage().edit().putString(KEY_CHOICE, choice).commit();
  }

  /** accepted=true 跑完整流程; accepted=false 直接 access_result(9002) */
  @UsedByGodot
  public void authenticate(boolean accepted) {
    // Posting to the UI thread keeps the flag checks and updates in sequence with the posted SDK
    // callbacks.
    runOnUiThread(() -> {
      // A call made while a flow is running is ignored and emits no signal.
      if (destroyed || requesting) return;

      // Declining touches neither generation nor any SDK state.
      if (!accepted) {
        emitSignal(result, 9002);
        return;
      }

      // 配置校验：客户端 ID 或 Token 为空时直接失败
      if (TapClientConfig.ID.isEmpty() || TapClientConfig.TOKEN.isEmpty()) {
        emitSignal(result, 9003);
        return;
      }

      // For example, if the last attempt used 3, this one uses 4, and a late login or compliance
      // callback tagged 3 is discarded.
      final int gen = ++generation;
      requesting = true;
      // A new attempt supersedes any session kept alive by an earlier 500.
      active = false;

      // If init is already in flight, nothing starts here; the pending onInitSuccess reads the
      // current generation and continues with this attempt.
      if (initialized) {
        login(gen);
      } else if (!initializing) {
        initialize();
      }
    });
  }

  /** 初始化 SDK —— 注册 init callback + createKit + init */
  private void initialize() {
    initializing = true;

    // Stage 10 marks the start of SDK init.
    emitSignal(stage, 10);

    // 顶层 final，三处 remove 可共用同一引用做对称配对
    final TapInitCallback initCallback = new TapInitCallback() {
      @Override
      public void onInitSuccess() {
        runOnUiThread(() -> {
          // The callback unregisters itself first, whether or not the result is still wanted.
          TapTapSdk.removeInitCallback(this);
          initializing = false;
          // This is recorded even if the request was cancelled meanwhile, so the next authenticate
          // goes straight to login.
          initialized = true;
          if (destroyed || !requesting) return;
          // Uses the current generation, not one captured when init began, because the waiting
          // attempt may be newer than the one that started init.
          login(generation);
        });
      }
      @Override
      public void onInitFail(int code, String msg) {
        runOnUiThread(() -> {
          TapTapSdk.removeInitCallback(this);
          initializing = false;
          if (destroyed || !requesting) return;
          // initialized stays false, so a later authenticate retries init.
          finish(1200);
        });
      }
    };

    try {
      // 各组件只创建一次，使用 ApplicationContext
      if (!componentsCreated) {
        Context app = getActivity().getApplicationContext();
        TapTapKit.INSTANCE.onCreate(app);
        ThemisLite.Register(app);
        LogUtil.init(app);
        componentsCreated = true;
      }
      TapTapSdk.addInitCallback(initCallback);
      TapTapSdkOptions opts = new TapTapSdkOptions(TapClientConfig.ID, TapClientConfig.TOKEN, 0);
      opts.setEnableLog(false);
      // 关闭事件上报、设备登录自动日志、OAID 反射与 IAP 自动事件
      TapTapEventOptions event = TapTapEventOptions.builder()
        .enableTapTapEvent(false)
        .disableAutoLogDeviceLogin(true)
        .disableReflectionOAID(true)
        .autoIAPEventEnabled(false)
        .build();
      TapTapSdk.init(getActivity(), opts, new TapTapComplianceOptions(true, false), event);
    } catch (Exception e) {
      // init 同步抛错 —— callback 可能未注册 / 已注册但不会触发
      TapTapSdk.removeInitCallback(initCallback);
      // Clearing initializing lets the next authenticate start init again.
      initializing = false;
      finish(1200);
    }
  }

  /** 登录 —— 已有当前账号直接实名，否则调起 TapTap 登录 */
  private void login(final int gen) {
    // Stage 20 marks the login step.
    emitSignal(stage, 20);
    try {
      TapTapAccount cached = TapTapLogin.getCurrentTapAccount();
      // A cached account skips the login UI entirely.
      if (cached != null) {
        certify(cached, gen);
        return;
      }

      TapTapLogin.loginWithScopes(getActivity(), new String[]{"basic_info"},
          new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
              // certify does its own generation and state check.
              runOnUiThread(() -> certify(account, gen));
            }
            @Override
            public void onCancel() {
              // Cancelling reports 9002, the same code as declining consent.
              runOnUiThread(() -> finishLogin(gen, 9002));
            }
            @Override
            public void onFail(TapTapException e) {
              runOnUiThread(() -> finishLogin(gen, 1200));
            }
          });
    } catch (Exception e) {
      // A synchronous throw is reported directly, since this already runs on the UI thread.
      finishLogin(gen, 1200);
    }
  }

  /** 启动实名认证并注册合规结果回调 */
  private void certify(TapTapAccount account, final int gen) {
    // Checked again because this may run from a delayed login callback.
    if (destroyed || !requesting || gen != generation) return;
    // An account without an openId cannot start certification, so it counts as failure 1200.
    if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
      finish(1200);
      return;
    }

    try {
      // Only one compliance callback stays registered; the previous one is removed before the new
      // one is added.
      if (compliance != null) TapTapCompliance.unregisterComplianceCallback(compliance);

      compliance = new TapTapComplianceCallback() {
        @Override
        public void onComplianceResult(int code, Map<String, ?> data) {
          runOnUiThread(() -> {
            // Results pass while a request is pending or after a 500 kept the session active; for
            // example, a 500 and then a later code with the same generation both reach Godot.
            if (destroyed || gen != generation || (!requesting && !active)) return;
            finish(code);
          });
        }
      };
      TapTapCompliance.registerComplianceCallback(compliance);

      // Stage 30 is announced once the callback is registered, just before startup.
      emitSignal(stage, 30);
      TapTapCompliance.startup(getActivity(), account.getOpenId());
    } catch (Exception e) {
      finish(1200);
    }
  }

  /**
   * Login outcomes arrive asynchronously and are discarded when the attempt was superseded or the
   * activity destroyed.
   */
  private void finishLogin(int gen, int code) {
    if (destroyed || !requesting || gen != generation) return;
    finish(code);
  }

  private void finish(int code) {
    // Every ending of an attempt passes through here: the request slot is freed, and only code 500
    // leaves the session active.
    requesting = false;
    active = code == 500;
    emitSignal(result, code);
  }

  /**
   * 结束实名会话：
   *   releaseCurrentUser=true  → TapTapCompliance.exit 并登出当前账号
   *   releaseCurrentUser=false → 保留账号，仅 TapTapCompliance.exit
   *
   * 同时注销合规回调
   */
  @UsedByGodot
  public void end_session(boolean releaseCurrentUser) {
    runOnUiThread(() -> resetSession(releaseCurrentUser));
  }

  private void resetSession(boolean releaseCurrentUser) {
    // Invalidates every outstanding callback, even when the SDK was never initialized.
    ++generation;
    requesting = false;
    active = false;
    // Before init succeeds no compliance callback has been registered, so there is nothing to exit
    // or log out.
    if (!initialized) return;
    if (compliance != null) {
      TapTapCompliance.unregisterComplianceCallback(compliance);
      compliance = null;
    }
    TapTapCompliance.exit();
    if (releaseCurrentUser) {
      TapTapLogin.logout();
    }
  }

  @Override
  public void onMainDestroy() {
    // Set before the reset so that callbacks posted afterwards see it and return.
    destroyed = true;
    resetSession(false);
    super.onMainDestroy();
  }
}
