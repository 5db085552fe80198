/*
 * Records each game launch in a private preferences file so the next launch can tell whether the
 * previous one finished starting. begin stamps the process id, build, start time and chosen
 * renderer and clears the ready and away flags. stage appends timed lines and marks readiness at
 * the first frame, while lifecycle callbacks note whether the game activity went to the background
 * before that. On a later launch, isIncomplete, lastBootExit and offerRecovery weigh those saved
 * values against system exit history. A chained uncaught-exception handler stores a short Java
 * stack summary, which startupJavaError matches to the launch by pid and time.
 */
package com.belronex.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

final class ArmorStartup {
  static final String GAME_ACTIVITY = "com.syvora.game.GodotApp";
  static final int AUTO = 0;
  static final int MOBILE = 1;
  static final int COMPATIBILITY = 2;
  /**
   * Copied into the crash record by the uncaught-exception handler when the process dies.
   */
  static volatile String processState = "";
  /**
   * Run from the low-memory and trim-memory callbacks when set; null means nothing is trimmed.
   */
  static volatile Runnable trimCaches;
  private static final String TAG = "ArmorStartup";
  /**
   * Elapsed-realtime base for the millisecond offsets written by stage.
   */
  private static long began;
  /**
   * usable turns true at the first frame and from then on stops away-tracking for this launch.
   */
  private static volatile boolean gameActive, safe, usable;
  private static volatile int launchMode;
  /**
   * Ensures the callbacks and the crash handler are registered only once per process, even if
   * begin runs again.
   */
  private static boolean tracking;

  private ArmorStartup(){}

  static SharedPreferences settings(Context context){
    return context.getSharedPreferences("armor_startup",Context.MODE_PRIVATE);
  }

  static int renderer(Context context){
    return settings(context).getInt("renderer",AUTO);
  }

  static boolean setRenderer(Context context,int mode){
    // Values outside AUTO..COMPATIBILITY are rejected without writing, and commit is synchronous,
    // so the result tells whether the write persisted.
    return mode>=AUTO&&mode<=COMPATIBILITY&&settings(context).edit().putInt("renderer",mode).commit();
  }

  static boolean resetGraphics(Context context){
    return settings(context).edit().putInt("renderer",AUTO).putBoolean("reset_graphics",true).commit();
  }

  static long versionCode(Context context){
    PackageInfo info=packageInfo(context);
    if(info==null)return 0;
    // API 28+ exposes the full long code; older releases only have the int field. Missing package
    // info yields 0.
    return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?info.getLongVersionCode():info.versionCode;
  }

  static String versionName(Context context){
    PackageInfo info=packageInfo(context);
    return info==null?"未取得":info.versionName;
  }

  private static PackageInfo packageInfo(Context context){
    try{
      return context.getPackageManager().getPackageInfo(context.getPackageName(),0);
    }catch(PackageManager.NameNotFoundException ignored){
      return null;
    }
  }

  static String rendererName(int mode){
    if(mode==COMPATIBILITY)return "Compatibility";
    if(mode==MOBILE)return "Mobile Vulkan";
    return "自动推荐";
  }

  static boolean gameActive(){return gameActive;}
  static boolean safe(){return safe;}
  static int launchMode(){return launchMode;}

  static void begin(Activity activity,boolean safeLaunch,BootExit exit){
    SharedPreferences shared=settings(activity);
    // The count grows only when the previous launch was incomplete and the system gave no exit
    // reason; otherwise it resets. Example: stored 2, incomplete, exit null gives 3; with an exit
    // record it gives 0.
    int incomplete=isIncomplete(activity,shared)&&exit==null?shared.getInt("incomplete",0)+1:0;
    began=SystemClock.elapsedRealtime();
    safe=safeLaunch;
    // A safe launch forces Compatibility whatever renderer is saved.
    launchMode=safe?COMPATIBILITY:renderer(activity);
    usable=false;
    gameActive=true;
    // Read before the editor overwrites pid, so the previous process can be compared with this
    // one.
    int previous=shared.getInt("pid",-1);
    SharedPreferences.Editor editor=shared.edit()
      .putLong("started",System.currentTimeMillis()).putInt("pid",Process.myPid())
      .putLong("build",versionCode(activity)).putInt("incomplete",incomplete)
      .putBoolean("safe",safe).putBoolean("ready",false).putBoolean("away",false)
      .putString("actual","")
      .putString("stages","应用启动 · "+rendererName(launchMode));
    // Previous stages are copied only when the stored pid belongs to another process, so a
    // repeated begin in the same process does not overwrite them with its own stages.
    if(previous>0&&previous!=Process.myPid()){
      editor.putString("previous_stages",shared.getString("stages","")).putString("previous_exit",exitDescription(exit));
    }
    // Synchronous commit, so the record is on disk even if startup dies moments later.
    editor.commit();
    Log.i(TAG,"launch requested="+rendererName(launchMode)+" safe="+safe);
    if(!tracking){
      tracking=true;
      watchActivity(activity.getApplication());
      installCrashHandler(activity.getApplicationContext());
    }
  }

  /**
   * Call before begin overwrites the record. An incomplete launch needs another pid, the same
   * build (so updates are not counted), no first frame and no move to the background.
   */
  static boolean isIncomplete(Context context,SharedPreferences shared){
    int pid=shared.getInt("pid",-1);
    return pid>0&&pid!=Process.myPid()&&shared.getLong("build",0)==versionCode(context)
      &&!shared.getBoolean("ready",false)&&!shared.getBoolean("away",false);
  }

  static boolean offerRecovery(boolean incomplete,int incompleteCount,boolean javaFailure,BootExit exit){
    // When exit info exists, only the system reason decides. Example: incomplete, exit null, no
    // Java failure, count 0 returns false; count 1 returns true.
    return incomplete&&(exit!=null?isBootFailure(exit.reason,exit.status):javaFailure||incompleteCount>=1);
  }

  static BootExit lastBootExit(Context context,SharedPreferences shared){
    // Exit history requires API 30.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return null;
    int pid=shared.getInt("pid",-1);
    // Only exits of the stored pid at or after its recorded start are considered.
    return pid>0&&pid!=Process.myPid()
      ?Api30.lastExit(context,pid,shared.getLong("started",0))
      :null;
  }

  static String exitDescription(BootExit exit){
    if(exit==null)return "未取得系统退出原因";
    return "Android 退出原因 "+exit.reason+"，状态 "+exit.status
      +"，PSS/RSS "+exit.pss+"/"+exit.rss+" KiB";
  }

  static boolean isBootFailure(int reason,int status){
    // Because && binds tighter than ||, the signal check applies only to REASON_SIGNALED, which
    // counts just for abort, bus error, illegal instruction or segfault.
    return reason==ApplicationExitInfo.REASON_ANR
      ||reason==ApplicationExitInfo.REASON_CRASH
      ||reason==ApplicationExitInfo.REASON_CRASH_NATIVE
      ||reason==ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
      ||reason==ApplicationExitInfo.REASON_LOW_MEMORY
      ||reason==ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
      ||reason==ApplicationExitInfo.REASON_SIGNALED
        &&(status==OsConstants.SIGABRT||status==OsConstants.SIGBUS
          ||status==OsConstants.SIGILL||status==OsConstants.SIGSEGV);
  }

  static void stage(Context context,String stage,String actual,boolean firstFrame,boolean commit){
    // Once the game activity is destroyed, stages are no longer recorded.
    if(!gameActive)return;
    SharedPreferences shared=settings(context);
    // Example: stage "X" 1500 ms after begin produces "X +1500 ms".
    String line=stage+" +"+(SystemClock.elapsedRealtime()-began)+" ms";
    SharedPreferences.Editor editor=shared.edit()
      .putString("stages",shared.getString("stages","")+"\n"+line);
    if(!actual.isEmpty())editor.putString("actual",actual);
    // The first frame marks the launch ready and clears the incomplete count, so the next launch
    // will not treat this one as failed.
    if(firstFrame){
      usable=true;
      editor.putBoolean("ready",true).putInt("incomplete",0);
    }
    // Callers choose a blocking commit when the process may die soon, and apply otherwise.
    if(commit)editor.commit();else editor.apply();
    Log.i(TAG,line+(actual.isEmpty()?"":" | "+actual));
  }

  static String report(Context context){
    SharedPreferences shared=settings(context);
    String report=shared.getString("stages","暂无启动阶段记录");
    String actual=shared.getString("actual","");
    if(!actual.isEmpty())report+="\n实际后端 "+actual;
    String previous=shared.getString("previous_stages","");
    // The previous launch's stages are shown together with its stored exit description.
    if(!previous.isEmpty())report+="\n前次启动\n"+previous+"\n"+shared.getString("previous_exit","");
    return report;
  }

  static String startupJavaError(Context context){
    SharedPreferences startup=settings(context);
    SharedPreferences crash=context.getSharedPreferences("armor_stability",Context.MODE_PRIVATE);
    // The different defaults (-1 and -2) prevent a match when neither file has a pid; the crash
    // must also be no older than this launch's start.
    return startup.getInt("pid",-1)==crash.getInt("pid",-2)
      &&crash.getLong("time",0)>=startup.getLong("started",0)
      ?crash.getString("java",""):"";
  }

  static Map<String,Object> capabilities(Context context){
    Map<String,Object> map=new LinkedHashMap<>();
    map.put("model",Build.MANUFACTURER+" "+Build.MODEL);
    map.put("android",Build.VERSION.RELEASE);
    map.put("api",Build.VERSION.SDK_INT);
    map.put("abis",TextUtils.join(", ",Build.SUPPORTED_ABIS));
    map.put("cores",Runtime.getRuntime().availableProcessors());
    map.put("platform",Build.HARDWARE);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
      map.put("soc",Build.SOC_MANUFACTURER+" "+Build.SOC_MODEL);
    ActivityManager manager=context.getSystemService(ActivityManager.class);
    if(manager!=null){
      ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo();
      manager.getMemoryInfo(memory);
      // Bytes are converted to MiB by dividing by 1048576.
      map.put("total_mib",memory.totalMem/1048576);
      map.put("avail_mib",memory.availMem/1048576);
      map.put("low_memory",memory.lowMemory);
      map.put("low_ram",manager.isLowRamDevice());
      map.put("gles",manager.getDeviceConfigurationInfo().getGlEsVersion());
    }
    // Example: a feature version of 4202496 is 4194304 + 2×4096, shown as "1.2".
    int vulkan=0;
    for(FeatureInfo feature:context.getPackageManager().getSystemAvailableFeatures()){
      // If the feature is listed more than once, the last entry wins; 0 means it was not declared.
      if(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name))vulkan=feature.version;
    }
    // Vulkan version packs major in the top bits and minor in the next 10 bits
    map.put("vulkan",vulkan==0?"未声明":(vulkan>>22)+"."+((vulkan>>12)&1023));
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
      PowerManager power=context.getSystemService(PowerManager.class);
      if(power!=null)map.put("thermal",power.getCurrentThermalStatus());
    }
    return map;
  }

  private static void watchActivity(Application app){
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity,Bundle bundle){}
      @Override public void onActivityStarted(Activity activity){}
      // Resume clears away and stop sets it; both are ignored for other activities.
      @Override public void onActivityResumed(Activity activity){away(activity,false);}
      @Override public void onActivityPaused(Activity activity){}
      @Override public void onActivityStopped(Activity activity){away(activity,true);}
      @Override public void onActivitySaveInstanceState(Activity activity,Bundle bundle){}
      @Override public void onActivityDestroyed(Activity activity){
        // Destroying the game activity ends stage recording for this process.
        if(GAME_ACTIVITY.equals(activity.getClass().getName()))gameActive=false;
      }
      private void away(Activity activity,boolean away){
        // Away is tracked only for the game activity and only before its first frame.
        if(!gameActive||usable||!GAME_ACTIVITY.equals(activity.getClass().getName()))return;
        settings(app).edit().putBoolean("away",away).apply();
      }
    });
    app.registerComponentCallbacks(new ComponentCallbacks2() {
      @Override public void onConfigurationChanged(Configuration configuration){}
      @Override public void onLowMemory(){
        // The volatile field is copied to a local so the null check and the run see the same
        // Runnable.
        Runnable cacheTrim=trimCaches;
        if(cacheTrim!=null)cacheTrim.run();
      }
      @SuppressWarnings("deprecation")
      @Override public void onTrimMemory(int level){
        // Running-low, running-critical and every level from BACKGROUND upward trigger the cache
        // trim.
        if(level==TRIM_MEMORY_RUNNING_LOW||level==TRIM_MEMORY_RUNNING_CRITICAL
          ||level>=TRIM_MEMORY_BACKGROUND)onLowMemory();
      }
    });
  }

  private static void installCrashHandler(Context context){
    Thread.UncaughtExceptionHandler previous=Thread.getDefaultUncaughtExceptionHandler();
    // With no existing default handler, nothing is chained and no crash record is written.
    if(previous==null)return;
    SharedPreferences stability=context.getSharedPreferences("armor_stability",Context.MODE_PRIVATE);
    Thread.setDefaultUncaughtExceptionHandler((thread,throwable)->{
      try{
        Throwable root=throwable;
        // Follows at most five cause links to find the root.
        for(int i=0;i<5&&root.getCause()!=null;i++)root=root.getCause();
        StringBuilder summary=new StringBuilder(throwable.getClass().getName());
        if(root!=throwable)summary.append(" <- ").append(root.getClass().getName());
        StackTraceElement[] frames=root.getStackTrace();
        // Keeps at most eight frames of the root cause.
        for(int i=0;i<Math.min(frames.length,8);i++)summary.append("\n  ").append(frames[i]);
        // Synchronous commit, because the process is about to terminate.
        stability.edit().putInt("pid",Process.myPid())
          .putLong("time",System.currentTimeMillis()).putString("state",processState)
          .putString("java",summary.toString()).commit();
      }finally{
        // In finally, so the previous handler still runs even if recording throws.
        previous.uncaughtException(thread,throwable);
      }
    });
  }

  /**
   * Holds the system exit fields used by isBootFailure and exitDescription; pss and rss are in
   * KiB.
   */
  static final class BootExit{
    final int reason;
    final int status;
    final long pss;
    final long rss;

    BootExit(int reason,int status,long pss,long rss){
      this.reason=reason;this.status=status;this.pss=pss;this.rss=rss;
    }
  }

  private static final class Api30 {
    static BootExit lastExit(Context context,int pid,long started){
      ActivityManager manager=context.getSystemService(ActivityManager.class);
      if(manager==null)return null;
      try{
        String packageName=context.getPackageName();
        for(ApplicationExitInfo exit:
          manager.getHistoricalProcessExitReasons(packageName,pid,4)){
          if(exit.getTimestamp()>=started&&packageName.equals(exit.getProcessName()))
            return new BootExit(exit.getReason(),exit.getStatus(),exit.getPss(),exit.getRss());
        }
      }catch(RuntimeException ignored){
        Log.d(TAG,"Startup exit history unavailable");
      }
      return null;
    }
  }
}
