/*
 * Shows a review prompt as a floating sub-window over the host activity, with optional reward
 * images and, later, a prize code the user can copy. The two-argument constructor inflates the
 * layout, adds the view to the WindowManager and hides it. setCommentData then fills the views.
 * The share button notifies the listener, starts the prize monitor and opens either the TapTap
 * review page or a redirect URL. showPrizeCode later swaps the share button for a copy button. The
 * SharedPreferences key "tapCommentStatus" is written "1" by show and "0" by close and
 * showPrizeCode. destroy removes the window.
 */
package com.dalnezo.gp.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.sdk.review.TapTapReview;
import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.MResource;
import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.model.TapCommentData;
import com.dalnezo.gp.service.TapCommentViewService;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;

import java.util.List;

import okhttp3.Call;

public class TapCommentView extends RelativeLayout {

    /**
     * Both the window manager and these params are created in init and reused by show to update
     * the window's alpha.
     */
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;
    /**
     * Stays true until the first show, which is the only call that pushes new layout params to the
     * window.
     */
    private boolean mFirstShow = true;
    private Context mContext;
    private static Activity mActivity;

    // 屏幕宽度
    private int mScreenWidth;
    // 屏幕高度
    private int mScreenHeight;

    // UI 控件
    private TextView mDialogTitle;
    private ImageView mCloseBtn;
    private TextView mDescription;
    private LinearLayout mRewardContainer;
    private TextView mRewardTitle;
    private TextView mCouponNote;
    private Button mShareBtn;
    /**
     * Hidden by updateUIWithData and shown only by showPrizeCode, once a code exists to copy.
     */
    private Button btnCopyCoupon;

    /**
     * Null until setCommentData is called, so the close and share handlers check it before using
     * it.
     */
    private TapCommentData commentData ;
    private OnInteractionListener interactionListener;
    /**
     * Assigned in createView, so show, close and showPrizeCode all depend on init having run.
     */
    private SharedPreferences preferences;

    /**
     * Set only by showPrizeCode; the copy button refuses to copy while it is null or empty.
     */
    private String currentPrizeCode;

    /**
     * When non-null, close and share hide the view through its hideFloat; otherwise they call hide
     * directly.
     */
    private TapCommentViewService tapCommentViewService;

    /**
     * Both callbacks fire before the view is hidden.
     */
    public interface OnInteractionListener {
        void onActionClicked(TapCommentData data);
        void onClosed(TapCommentData data);
    }

    /**
     * This constructor skips init, so no layout is inflated, no window is added and the widget and
     * preference fields stay null.
     */
    public TapCommentView(Context context) {
        super(context);
    }

    /**
     * Builds and attaches the window immediately, so the activity's decor view must already be
     * attached; init reads its window token.
     */
    public TapCommentView(Activity context, TapCommentViewService tapCommentViewService) {
        super(context);
        this.tapCommentViewService = tapCommentViewService;
        Log.d("yf_game","tapCommentViewService =="+this.tapCommentViewService);
        mActivity = context;
        init(context);
    }


    /**
     * Refreshes the views on every call, so it must follow the two-argument constructor.
     */
    public void setCommentData(TapCommentData data) {
        this.commentData = data;
        updateUIWithData();
    }

    public void setOnInteractionListener(OnInteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * Null data leaves all views unchanged. An empty description keeps whatever text the layout
     * already holds.
     */
    private void updateUIWithData() {
        if (commentData == null) return;
        // 更新描述
        if (mDescription != null && !TextUtils.isEmpty(commentData.getDescription())) {
            mDescription.setText(commentData.getDescription());
        }

        // Only the value 1 counts as having a prize; any other value hides the reward views. The
        // share button is visible in both branches.
        if (commentData.isNeedPrize() == 1) {
            // 有礼包，标题显示
            mRewardTitle.setVisibility(View.VISIBLE);
            // 礼包图片容器显示
            mRewardContainer.setVisibility(View.VISIBLE);
            // 初始显示礼包码提示，复制按钮隐藏
            mCouponNote.setText("礼包码:评论完成后返回此页面复制");
            mCouponNote.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
            btnCopyCoupon.setVisibility(View.GONE);
            // 更新礼包图片
            updateRewardImages(commentData.getRewardImages());
        } else {
            // 无礼包，隐藏所有相关控件
            mRewardTitle.setVisibility(View.GONE);
            mRewardContainer.setVisibility(View.GONE);
            mCouponNote.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.VISIBLE);
            btnCopyCoupon.setVisibility(View.GONE);
        }
    }

    private void updateRewardImages(List<String> images) {
        // Null or empty lists return before clearing, so images from earlier data stay on screen.
        if (mRewardContainer == null || images == null || images.isEmpty()) return;
        // Clearing first stops repeated calls from stacking duplicate images.
        mRewardContainer.removeAllViews();

        for (String imageUrl : images) {
            // 动态创建礼包图片
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp2px(60), dp2px(60)); // 固定大小
            params.setMargins(dp2px(5), 0, dp2px(5), 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 异步加载图片
            loadImage(imageUrl, imageView);
            mRewardContainer.addView(imageView);
        }
    }

    // 加载图片，失败时显示默认图片
    private void loadImage(String url, final ImageView imageView) {
        // A request error and a null bitmap both fall back to the drawable looked up by name.
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new BitmapCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogTools.e("加载奖励图片失败: " + e.getMessage());
                        imageView.setImageResource(
                                MResource.getIdByName(mContext, "drawable", "ic_default_reward")
                        );
                    }

                    @Override
                    public void onResponse(Bitmap response, int id) {
                        if (response != null) {
                            imageView.setImageDrawable(
                                    new BitmapDrawable(getResources(), response)
                            );
                        } else {
                            imageView.setImageResource(
                                    MResource.getIdByName(mContext, "drawable", "ic_default_reward")
                            );
                        }
                    }
                });
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5
     * = 8, and 60dp at density 2.75 gives 165.5, which becomes 165.
     */
    private int dp2px(float dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init(Activity context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        Log.d("yf_game","DisplayMetrics.toString="+metrics.toString());

        // 悬浮窗口布局属性
        mWmParams = new WindowManager.LayoutParams();
        mWmParams.format = PixelFormat.RGBA_8888;

        // 窗口参数设置 - 允许窗口外点击
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // 设置浮窗的初始位置
        mWmParams.gravity = Gravity.CENTER;
        mWmParams.x = 0;
        mWmParams.y = 0;


        // 设置宽高为包裹内容
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 设置悬浮窗口类型
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        mWmParams.token = context.getWindow().getDecorView().getWindowToken();

        // 将浮窗布局添加到容器中
        addView(createView(context));

        // 添加到窗口，初始隐藏
        mWindowManager.addView(this, mWmParams);

        // The window stays attached while hidden; show only flips visibility.
        hide();
    }

    /**
     * 实例化浮窗布局并设置点击事件
     */
    private View createView(final Context context) {
        // 使用 LayoutInflater 加载 XML 布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // Runs before inflating, so any language change it makes applies to the inflated text.
        DalnezoUtil.getInstance().changeLang(context);
        // Inflating with a null root drops the layout attributes of the root element; addView then
        // gives it the container's default wrap-content params.
        View rootView = inflater.inflate(
                MResource.getIdByName(mContext, "layout", "dialog_community_share"), null);

        mDialogTitle = rootView.findViewById(MResource.getIdByName(mContext, "id", "title"));
        // 初始化控件
        mCloseBtn = rootView.findViewById(MResource.getIdByName(mContext, "id", "close_btn"));
        mDescription = rootView.findViewById(MResource.getIdByName(mContext, "id", "description"));
        mRewardContainer = rootView.findViewById(MResource.getIdByName(mContext, "id", "rewardContainer"));
        mRewardTitle = rootView.findViewById(MResource.getIdByName(mContext, "id", "reward_title"));
        mCouponNote = rootView.findViewById(MResource.getIdByName(mContext, "id", "coupon_note"));
        mShareBtn = rootView.findViewById(MResource.getIdByName(mContext, "id", "share_btn"));

        btnCopyCoupon = rootView.findViewById(MResource.getIdByName(mContext, "id", "btn_copy_coupon"));
        // Must follow the lookup of btnCopyCoupon, since the listener is set on that field.
        initCopyBtnClick();

        preferences = mContext.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);

        // 关闭按钮
        mCloseBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // Order on close: notify the listener, hide, then mark the status "0". The status
                // is written whichever hiding route is taken.
                if (interactionListener != null && commentData != null) {
                    interactionListener.onClosed(commentData);
                }
                if (tapCommentViewService != null) {
                    tapCommentViewService.hideFloat(TapCommentView.this);
                } else {
                    hide();
                }
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("tapCommentStatus", "0");
                edit.apply();
            }
        });

        // 分享按钮
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleShareButtonClick();
            }
        });

        // 测量布局
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return rootView;
    }

    private void initCopyBtnClick() {
        if (btnCopyCoupon == null) return;

        btnCopyCoupon.setOnClickListener(v -> {
            // Shows a toast instead of copying when no code has been received yet.
            if (TextUtils.isEmpty(currentPrizeCode)) {
                showToast("礼包码为空，无法复制");
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("PrizeCode", currentPrizeCode);
            clipboard.setPrimaryClip(clip);
            showToast("礼包码已复制到剪贴板");
            // Hides directly rather than through the service, and leaves the status preference
            // unchanged.
            hide();
        });
    }

    /**
     * 显示礼包码
     */
    public void showPrizeCode(String prizeCode) {
        // The fields are null when the one-argument constructor was used, so this returns with a
        // log instead of failing.
        if (mCouponNote == null || btnCopyCoupon == null) {
            LogTools.e("礼包码显示控件未初始化");
            return;
        }

        // 1. 记录并显示礼包码
        currentPrizeCode = prizeCode;
        // For example, the code "ABC123" is shown as "礼包码：ABC123".
        mCouponNote.setText(String.format("礼包码：%s", prizeCode));

        // 2. 切换按钮显示状态（复制按钮显示，分享按钮隐藏）
        mShareBtn.setVisibility(View.GONE);
        btnCopyCoupon.setVisibility(View.VISIBLE);

        // 3. 确保悬浮窗显示
        if (getVisibility() != View.VISIBLE) {
            show();
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("tapCommentStatus", "0");
        edit.apply();
    }

    private void showToast(String message) {
        if (mContext != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleShareButtonClick() {
        // Without data there is nothing to send to the listener or the monitor, so the click does
        // nothing.
        if (commentData == null) return;
        LogTools.w("点击了分享评论按钮======");

        if (interactionListener != null) {
            interactionListener.onActionClicked(commentData);
        }
        // With the two-argument constructor, mContext is the activity passed in, so the Activity
        // overload is taken.
        if(mContext instanceof Activity){
            DalnezoUtil.getInstance().startPrizeMonitor((Activity)mContext, commentData);
        }else {
            DalnezoUtil.getInstance().startPrizeMonitor(commentData);
        }

        // A value of 1 opens the TapTap review flow; any other value falls back to the redirect
        // URL.
        if (commentData.getIsTapRedirect() == 1) {
            LogTools.w("Tap官方跳转======");
            TapTapReview.openReview();
        } else {
            String url = commentData.getRedirectUrl();
            LogTools.w("redirect_url跳转======" + url);
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets the intent start from any context. A failure such as having no
                    // app to handle the URL is caught and only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    LogTools.e("跳转链接失败: " + e.getMessage());
                }
            } else {
                LogTools.e("redirect_url为空，无法跳转");
            }
        }

        // The view is hidden after the redirect starts, whether or not the redirect succeeded.
        if (tapCommentViewService != null) {
            tapCommentViewService.hideFloat(this);
        } else {
            hide();
        }
    }

    /**
     * 隐藏浮窗
     */
    public void hide() {
        Log.d("yf_game","FloatView hide");
        // GONE keeps the window attached, so show can reveal it again without re-adding it.
        setVisibility(GONE);
    }

    /**
     * 显示浮窗
     */
    public void show() {
        LogTools.d("FloatView-StartShow");
        // Repeated calls while visible do nothing, so the status and alpha are written only when
        // the view actually appears.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("tapCommentStatus", "1");
            edit.apply();
            if (mFirstShow) {
                LogTools.d("FloatView Show");
                // 首次显示时更新窗口透明度
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(this, mWmParams);
                mFirstShow = false;
            }
        }
    }

    /**
     * 释放数据销毁窗口
     */
    public void destroy() {
        // Hiding first keeps the view invisible even if removal fails.
        hide();
        removeFloatView();
    }

    /**
     * 从窗口中移除浮窗
     */
    private void removeFloatView() {
        // Exceptions from removeView, for example on a second destroy, are printed instead of
        // propagating.
        try {
            mWindowManager.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
