package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports this install's first start to TapTap once, for install attribution. The report is
 * remembered in SharedPreferences, so later starts send nothing; a report that fails is not
 * remembered and is tried again on the next start.
 */
public final class AttributionReporter {
    private static final AttributionReporter INSTANCE = new AttributionReporter();

    private AttributionReporter() {}

    public static AttributionReporter getInstance() { return INSTANCE; }

    public synchronized void initialize(Context context) {
        if (context == null) {
            LogTools.w("首次启动归因未上报：Context 为空");
            return;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("sdk_attribution", Context.MODE_PRIVATE);
        if (preferences.getBoolean("first_launch_reported", false)) {
            LogTools.k("首次启动归因已上报过，本次启动跳过");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("package_name", context.getPackageName());
            properties.put("launch_time", System.currentTimeMillis());
            TapTapEvent.logEvent("sdk_first_launch", properties);
            // commit() so a crash right after reporting cannot lead to a second report.
            preferences.edit().putBoolean("first_launch_reported", true).commit();
            LogTools.i("首次启动归因已上报 TapTap");
        } catch (JSONException | RuntimeException e) {
            LogTools.w("首次启动归因上报失败，下次启动重试：" + e.getMessage());
        }
    }
}
