package com.privaza.gp.june.all.callback.listener;

import android.os.Handler;
import android.os.Looper;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.ChannelRegistry;

import java.util.List;

/**
 * 所有渠道共用的事件监听: 推进加载队列, 把展示结果交给 AdManager 和 AdSdk
 */
public class ChannelListener {
    /**
     * Posts to the main looper, so queue work runs on the UI thread whichever thread a network
     * callback came from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onAdLoaded(AdChannel channel, AdType adType) {
        DebugLog.logMessageAlt(channel.getChannel() + " " + adType + " 加载成功");
        loadNext(adType);
    }

    /**
     * A failure advances the queue just as a load does, so a network that never loads cannot stall
     * the others.
     */
    public void onAdFailed(AdChannel channel, AdType adType) {
        loadNext(adType);
    }

    // 同类型的渠道逐个加载; 插屏都开始加载后再加载视频和横幅
    private void loadNext(final AdType adType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Video and banner start only once the interstitial queue is empty. The check runs
                // after ChannelRegistry.loadNext, so the last interstitial event triggers it.
                ChannelRegistry.loadNext(adType);
                List<ChannelType> queued = ChannelRegistry.channelsByType.get(AdType.AD);
                if (adType == AdType.AD && (queued == null || queued.isEmpty())) {
                    ChannelRegistry.initVideoAndBanner();
                }
            }
        });
    }

    public void onAdShown(AdChannel channel, AdType adType, int slotId) {
        AdManager.getInstance().recordShow(channel.getChannel(), adType, slotId);
    }

    public void onPlaySuccess(AdChannel channel, AdType adType, int slotId) {
        AdManager.getInstance().notifyPlaySuccess(adType, slotId);
    }

    public void onPlayFailed(AdChannel channel, AdType adType, int slotId) {
        AdManager.getInstance().notifyPlayFailed(adType, slotId);
    }

    public void onAdDismissed(AdChannel channel, AdType adType) {
        AdSdk.onChannelAdClosed(channel.getChannel(), adType);
    }
}
