/*
 * Shows a full-screen dialog with a title and scrollable text that the user cannot dismiss, with
 * its style, layout and view ids looked up by name through MResource. The constructor inflates the
 * layout and binds the views, and updateContent swaps the text. onStart then makes the window
 * transparent, undimmed and full-size, and caps the scroll area's height to fit the screen.
 */
package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnezo.gp.SdkTool.MResource;

public final class StartupAnnouncementDialog extends Dialog {

    private final TextView titleView;
    private final TextView contentView;
    private final ScrollView contentScrollView;
    private final Activity activity;

    public StartupAnnouncementDialog(Activity activity) {
        super(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        this.activity = activity;
        setContentView(MResource.getIdByName(activity, "layout", "dialog_startup_announcement"));
        // The back button and outside taps do not close the dialog, so only calling code can
        // dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        titleView = findViewById(MResource.getIdByName(activity, "id", "startupAnnouncementTitle"));
        contentView = findViewById(MResource.getIdByName(activity, "id", "startupAnnouncementContent"));
        contentScrollView = findViewById(MResource.getIdByName(activity, "id", "startupAnnouncementScrollView"));
    }

    public void updateContent(String title, String content) {
        titleView.setText(title);
        contentView.setText(content);
        // Returns to the top so that new text does not open at the previous scroll offset.
        contentScrollView.scrollTo(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Window window = getWindow();
        // Without a window, the styling and scroll sizing below are skipped.
        if (window == null) {
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Scroll area is at most 300dp tall, but shrinks on small screens (never below 120dp)
        final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        final int minScrollHeight = dpToPx(120);
        final int preferredMaxScrollHeight = dpToPx(300);
        // At density 2 on a 1000px screen: minimum 240, cap 600, available max(240, 1000-340)=660,
        // height min(600, 660)=600. On a 500px screen: available max(240, 160)=240, height 240.
        final int availableHeight = Math.max(minScrollHeight, screenHeight - dpToPx(170));

        final ViewGroup.LayoutParams scrollLayoutParams = contentScrollView.getLayoutParams();
        scrollLayoutParams.height = Math.min(preferredMaxScrollHeight, availableHeight);
        contentScrollView.setLayoutParams(scrollLayoutParams);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, so 120dp at density 1.5 gives 180px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
