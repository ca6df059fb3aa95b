package com.privaza.gp.june.all.channel.adsprinkle.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privaza.gp.june.all.channel.adsprinkle.callback.SprinkleCallback;
import com.privaza.gp.june.all.channel.adsprinkle.manager.ImageCache;
import com.privaza.gp.june.all.channel.adsprinkle.model.SprinkleAdItem;
import com.privaza.gp.june.all.channel.adsprinkle.util.AssetUtils;

/**
 * 全屏自家广告: 点击图片打开商店页面, 点击关闭结束
 */
public class OffSprinkleAdActivity extends Activity {
    /**
     * Set before the activity starts. Being static, they last only as long as the process.
     */
    public static SprinkleAdItem adItem = null;
    public static SprinkleCallback sprinkleCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SprinkleAdItem item = adItem;
        if (item == null) { // 进程重建后没有要展示的广告
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bitmap is read before removeBitmap below drops it from the cache.
        image.setImageBitmap(ImageCache.getInstance().getBitmap(item.getImageUrl()));
        item.setStatus(1); // 已展示, 缓存下一张
        // Removal and the next load happen at creation, so the ad counts as shown even if the user
        // leaves at once.
        ImageCache.getInstance().removeBitmap(item.getImageUrl());
        ImageCache.getInstance().loadFullScreen(null, null);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store listing for the ad's package. setPackage limits the intent to
                // the Play Store app.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getPackageName()));
                intent.setPackage("com.android.vending");
                startActivity(intent);
                if (sprinkleCallback != null) {
                    sprinkleCallback.reportClick("full", AssetUtils.getFileName(item.getImageUrl()));
                }
            }
        });
        root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24);
        close.setPadding(30, 10, 30, 10);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reportClose is sent only from this button, never from other ways of leaving.
                if (sprinkleCallback != null) {
                    sprinkleCallback.reportClose("full");
                }
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
    }
}
