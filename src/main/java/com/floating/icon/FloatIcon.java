/*
 * Shows one image over the current Activity after a delay, pinned to the top-left at a given top
 * margin. It can slide the image back and forth without end. Both methods share the static view
 * and the main-thread handler. show calls hide first, so a new show replaces the shown icon and
 * drops a pending one.
 */
package com.floating.icon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 悬浮在游戏界面上的图标
 */
public class FloatIcon {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ImageView iconView = null;

    /**
     * @param delayTime 延迟显示(毫秒)
     * @param v         距顶部的高度(像素)
     * @param resId     图片资源
     * @param iconSize  图标边长(像素)
     * @param isLoop    是否来回移动
     */
    public static void show(final Context context, int delayTime, final int v, final int resId, final int iconSize, final boolean isLoop) {
        hide();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                iconView = new ImageView(context);
                iconView.setImageResource(resId);
                // FrameLayout params are used because addContentView places the view in the
                // Activity's content frame. The context must be an Activity, or the cast on the
                // next line throws.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.LEFT);
                params.topMargin = v;
                ((Activity) context).addContentView(iconView, params);
                if (isLoop) {
                    // The icon moves from x = 0 to 80% of the parent's width, with no vertical
                    // shift. Example: on a 1000 px wide parent it slides to 800 px over 4 s.
                    // REVERSE brings it back in another 4 s, and INFINITE repeats this without
                    // end.
                    TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0.8f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
                    move.setDuration(4000);
                    move.setRepeatCount(Animation.INFINITE);
                    move.setRepeatMode(Animation.REVERSE);
                    iconView.startAnimation(move);
                }
            }
        }, delayTime);
    }

    public static void hide() {
        // A null token clears every pending callback on this handler, so a delayed show that has
        // not run yet is cancelled.
        handler.removeCallbacksAndMessages(null);
        if (iconView != null) {
            iconView.clearAnimation();
            ((ViewGroup) iconView.getParent()).removeView(iconView);
            iconView = null;
        }
    }
}
