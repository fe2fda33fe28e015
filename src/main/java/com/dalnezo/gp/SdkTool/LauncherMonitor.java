package com.dalnezo.gp.SdkTool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records each start of the game's activity: the time of the first start and a running start
 * count, kept in SharedPreferences so they survive restarts.
 */
public class LauncherMonitor {
    public static void recordLaunch(Activity activity) {
        if (activity == null) {
            LogTools.w("启动记录未保存：Activity 为空");
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("sdk_launch_monitor", Context.MODE_PRIVATE);
        long firstStartAt = preferences.getLong("first_start_at", 0L);
        if (firstStartAt == 0L) {
            firstStartAt = System.currentTimeMillis();
        }
        int startCount = preferences.getInt("start_count", 0) + 1;
        preferences.edit()
                .putLong("first_start_at", firstStartAt)
                .putInt("start_count", startCount)
                .apply();
        LogTools.i("游戏启动记录：第 " + startCount + " 次启动，首次启动时间=" + firstStartAt
                + "，页面=" + activity.getClass().getName());
    }
}
