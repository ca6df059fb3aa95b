package com.privaza.gp.june.all.cache;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privaza.gp.june.all.dialog.PhotoPickerDialog;

/**
 * 游戏界面上的视频入口图标
 */
public class VideoIconManager {
    private static VideoIconManager instance = null;
    private Activity activity;
    private TextView iconView = null;
    private final Rect bounds = new Rect();

    private VideoIconManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first caller's activity is kept for every later call. Activities passed in afterwards
     * are ignored.
     */
    public static VideoIconManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new VideoIconManager(activity);
        }
        return instance;
    }

    /**
     * Any icon already shown is replaced first. bounds copies the layout so checkClick can
     * hit-test without asking the view. Example: x=10, y=20, width=100, height=50 gives bounds
     * 10..110 by 20..70.
     */
    public void show(String platformId, String channelId, int x, int y, int width, int height, boolean isLoop) {
        hide();
        bounds.set(x, y, x + width, y + height);
        iconView = new TextView(activity);
        iconView.setBackgroundResource(PhotoPickerDialog.getResourceId(activity, "off_video_icon", "drawable"));
        iconView.setText("Video");
        iconView.setTextColor(Color.WHITE);
        iconView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        activity.addContentView(iconView, params);
        if (isLoop) { // 循环缩放提示
            // Grows to 110% around the icon's center and back, 600 ms each way, until hide clears
            // the animation.
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(600);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            iconView.startAnimation(pulse);
        }
    }

    public void hide() {
        if (iconView != null) {
            iconView.clearAnimation();
            ((ViewGroup) iconView.getParent()).removeView(iconView);
            iconView = null;
        }
    }

    /**
     * Coordinates are truncated to int. The result is always false while no icon is shown.
     */
    public boolean checkClick(float x, float y) {
        return iconView != null && bounds.contains((int) x, (int) y);
    }
}
