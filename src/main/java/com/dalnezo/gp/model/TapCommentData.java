/*
 * Holds the settings of a review popup, built from a JSON popup object by fromSdkApiJson. That
 * method validates the decision id, fills every field with a default when its key is missing, and
 * marks the instance as SDK-API data. JSON boolean flags are stored as 0 or 1 ints. The getters
 * return the parsed values as stored, including the image list itself.
 */
package com.dalnezo.gp.model;

import com.dalnezo.gp.SdkTool.LogTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapCommentData {
    // 领取方式为 sdk_callback 时为 1，否则为 0
    private int rewardType;
    //评论任务的公屏文案
    private String description;
    //是否跳转 Tap 官方页面 0 否，1是
    private int isTapRedirect;
    //使用时限
    private int prizeUseTime;
    //拉起等待时常: 弹出延迟
    private int delayTime;
    //是否有评论奖励 0 无，1有
    private int isNeedPrize;
    //跳转链接
    private String redirectUrl;
    // 奖品图片
    private List<String> rewardImages;

    private boolean sdkApiData;
    private String decisionId;
    private String claimType;
    private int rewardClaimValidSeconds;
 /**
  * Throws JSONException when popup is null or decisionId is not exactly 32 lowercase hex
  * characters, so an uppercase id or a 31-character id is rejected before any field is set.
  */
 public static TapCommentData fromSdkApiJson(String decisionId, JSONObject popup) throws JSONException {
        if (popup == null) throw new JSONException("popup 不能为空");
        if (decisionId == null || !decisionId.matches("^[a-f0-9]{32}$")) throw new JSONException("decision_id 格式不正确");
        TapCommentData data = new TapCommentData();
        data.sdkApiData = true;
        data.decisionId = decisionId;
        data.description = popup.optString("description", "");
        // A negative server delay is clamped, so -5 becomes 0; a missing key also gives 0.
        data.delayTime = Math.max(0, popup.optInt("delay_popup_seconds", 0));
        data.isTapRedirect = popup.optBoolean("is_tap_official_jump", false) ? 1 : 0;
        data.redirectUrl = popup.optString("action_url", "");
        data.isNeedPrize = popup.optBoolean("has_reward", false) ? 1 : 0;
        data.claimType = popup.optString("claim_type", "");
        // rewardType is derived from claimType: "sdk_callback" gives 1, and any other or empty
        // claim type gives 0.
        data.rewardType = "sdk_callback".equals(data.claimType) ? 1 : 0;
        data.rewardClaimValidSeconds = Math.max(0, popup.optInt("reward_claim_valid_seconds", 0));
        // The prize use time mirrors the claim window, which is already clamped to zero or more.
        data.prizeUseTime = data.rewardClaimValidSeconds;
        data.rewardImages = readImageUrls(popup.opt("prize_gallery_urls"));
        LogTools.d("SDK-API 评论弹窗数据解析完成：奖励图片数量=" + data.rewardImages.size());
        return data;
    }

    /**
     * Accepts either a JSON array of URLs or a single URL string, trims each entry and drops
     * blanks, so [" a ", "", 5] yields ["a", "5"]. Null or any other type yields an empty list,
     * never null.
     */
    private static List<String> readImageUrls(Object value) {
        List<String> out = new ArrayList<String>();
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                String url = arr.optString(i, "").trim();
                if (!url.isEmpty()) out.add(url);
            }
        } else if (value instanceof String) {
            String url = ((String) value).trim();
            if (!url.isEmpty()) out.add(url);
        }
        return out;
    }

    public int getRewardType() {
        return rewardType;
    }

    public String getDescription() {
        return description;
    }

    public int getIsTapRedirect() {
        return isTapRedirect;
    }

    public int getPrizeUseTime() {
        return prizeUseTime;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int isNeedPrize() {
        return isNeedPrize;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<String> getRewardImages() {
        return rewardImages;
    }
    public boolean isSdkApiData() {
        return sdkApiData;
    }
    public String getDecisionId() {
        return decisionId;
    }
    public String getClaimType() {
        return claimType;
    }
    public int getRewardClaimValidSeconds() {
        return rewardClaimValidSeconds;
    }
}
