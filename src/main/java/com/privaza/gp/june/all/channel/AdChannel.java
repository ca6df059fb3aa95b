package com.privaza.gp.june.all.channel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.d.flurryanalytics.FlurryHelper;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.callback.listener.ChannelListener;
import com.privaza.gp.june.all.log.LogSender;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 广告渠道基类: 记录每种广告类型的加载和展示状态, 把渠道事件交给监听、统计和日志
 */
public abstract class AdChannel {

    /** 最后展示横幅的渠道 */
    public static AdChannel currentChannel = null;

    /** 盖在游戏界面上的本渠道横幅容器 */
    private FrameLayout container = null;

    /**
     * There is one state per ad type per channel, made lazily by getChannelState. Only the map
     * lookup is locked, not these fields.
     */
    public static class ChannelState {
        public int count = 0; // 上次加载成功后的加载失败次数
        public boolean enabled = true; // 是否配置了广告id
        public boolean busy = false; // 广告正在屏幕上
        public boolean pending = false; // 是否有等待结果的展示
        public int slotId = 0; // 等待结果的展示位置
        long loadStartTime = System.currentTimeMillis(); // 开始加载的时间
    }

    private final HashMap<AdType, ChannelState> states = new HashMap<AdType, ChannelState>();
    private ChannelListener listener = null;

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so two callers asking for a new type get the same state object.
     */
    public synchronized ChannelState getChannelState(AdType adType) {
        if (!states.containsKey(adType)) {
            states.put(adType, new ChannelState());
        }
        return states.get(adType);
    }

    public abstract ChannelType getChannel();

    public abstract boolean supports(AdType adType);

    public abstract boolean canShow(AdType adType);

    /** 加载视频 */
    public void loadVideo() {
        // Stamps the start time that onAdLoaded subtracts to report loading time. Without it, the
        // time counts from when the state was created.
        getChannelState(AdType.Video).loadStartTime = System.currentTimeMillis();
    }

    public void loadInterstitial() {
        getChannelState(AdType.AD).loadStartTime = System.currentTimeMillis();
    }

    public void loadBanner() {
        getChannelState(AdType.Banner).loadStartTime = System.currentTimeMillis();
    }

    public void showInterstitial(int slotId) {
        markPending(AdType.AD, slotId);
    }

    public void showVideo(int slotId) {
        markPending(AdType.Video, slotId);
    }

    /**
     * Makes this the channel showing a banner and reveals its container. destroyBanner undoes
     * both.
     */
    public void showBanner(int slotId) {
        markPending(AdType.Banner, slotId);
        currentChannel = this;
        getContainer().setVisibility(View.VISIBLE);
    }

    public void destroyBanner() {
        currentChannel = null;
        getChannelState(AdType.Banner).busy = false;
        getContainer().setVisibility(View.GONE);
    }

    /**
     * Only one pending show per ad type. A second show before the result overwrites the first
     * one's slot.
     */
    private void markPending(AdType adType, int slotId) {
        ChannelState state = getChannelState(adType);
        state.pending = true;
        state.slotId = slotId;
    }

    /** 加载失败三次后不再使用本渠道 */
    public boolean failLimitReached(AdType adType) {
        // A successful load resets count to 0, so this needs three failures in a row.
        return getChannelState(adType).count >= 3;
    }

    /** 重新展示等待结果的广告 */
    public void showPendingAd(AdType adType) {
        // Does nothing unless a show is still pending. The re-show uses the same slot, and a
        // banner becomes currentChannel again.
        ChannelState state = getChannelState(adType);
        if (!state.pending) {
            return;
        }
        switch (adType) {
            case AD:
                showInterstitial(state.slotId);
                break;
            case Video:
                showVideo(state.slotId);
                break;
            case Banner:
                showBanner(state.slotId);
                break;
            default:
                break;
        }
    }

    public boolean isBusy(AdType adType) {
        return getChannelState(adType).busy;
    }

    /** enabled 为 false 表示没有配置广告id, 按加载失败处理 */
    public void setEnabled(AdType adType, boolean enabled) {
        // A missing id counts as a load failure, so the failure count rises and the queue moves
        // on.
        getChannelState(adType).enabled = enabled;
        if (!enabled) {
            onAdFailed(adType, "no id");
        }
    }

    /**
     * Created once: full-screen, hidden, on the SDK activity. addContentView needs the UI thread
     * and an existing activity on the first call.
     */
    public FrameLayout getContainer() {
        if (container == null) {
            Activity activity = AdSdk.getActivity();
            container = new FrameLayout(activity);
            container.setVisibility(View.GONE);
            activity.addContentView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    /** bannerPos 1..9: 从左上角起按行排列的九宫格 */
    public int getGravity(int bannerPos) {
        int[] rows = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
        int[] columns = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
        // Example: 5 gives row 1, column 1, so CENTER_VERTICAL | CENTER_HORIZONTAL. 9 gives BOTTOM
        // | RIGHT. Values outside 1..9 throw ArrayIndexOutOfBoundsException.
        return rows[(bannerPos - 1) / 3] | columns[(bannerPos - 1) % 3];
    }

    public void onAdLoaded(AdType adType, String name) {
        ChannelState state = getChannelState(adType);
        // Clears the failure count, then reports status 1 with the milliseconds since
        // loadStartTime.
        state.count = 0;
        FlurryHelper.adLoadingTime(adType.name(), name, 1, System.currentTimeMillis() - state.loadStartTime);
        if (listener != null) {
            listener.onAdLoaded(this, adType);
        }
    }

    public void onAdFailed(AdType adType, String message) {
        DebugLog.logMessageExtra(getChannel().getName() + " " + adType + " 加载失败 : " + message);
        // Counts towards failLimitReached. Any pending show ends as failed before the listener
        // advances the queue, so AdManager hears the failure first.
        getChannelState(adType).count++;
        endPending(adType, false);
        if (listener != null) {
            listener.onAdFailed(this, adType);
        }
    }

    public void onNoFill(AdType adType) {
        onAdFailed(adType, "no fill");
    }

    /**
     * Every ad type's pending show ends as failed. Types with nothing pending only have the flag
     * cleared.
     */
    public void onSkipped() {
        for (AdType adType : AdType.values()) {
            endPending(adType, false);
        }
    }

    /** 等待结果的展示结束: 告诉 AdManager 成功或失败 */
    private void endPending(AdType adType, boolean success) {
        // Reports at most once per show, because pending is cleared afterwards. A later close or
        // failure for the same show is ignored. Without a listener the result is dropped, but
        // pending still clears.
        ChannelState state = getChannelState(adType);
        if (state.pending && listener != null) {
            if (success) {
                listener.onPlaySuccess(this, adType, state.slotId);
            } else {
                listener.onPlayFailed(this, adType, state.slotId);
            }
        }
        state.pending = false;
    }

    /** 广告出现在屏幕上 */
    public void onAdShown(AdType adType) {
        ChannelState state = getChannelState(adType);
        // busy stays true until onAdDismissed, or until destroyBanner for banners.
        state.busy = true;
        if (listener != null) {
            listener.onAdShown(this, adType, state.slotId);
        }
    }

    /** 广告完成(插屏看完, 视频获得奖励) */
    public void onAdClosed(AdType adType) {
        // Success means the show completed. Leaving the screen is separate and only clears busy.
        endPending(adType, true);
    }

    /** 广告离开屏幕 */
    public void onAdDismissed(AdType adType) {
        getChannelState(adType).busy = false;
        if (listener != null) {
            listener.onAdDismissed(this, adType);
        }
    }

    public void onAdImpression(AdType adType, String name) {
        // Analytics events carry the slot of the latest show. endPending never resets slotId, so
        // the value outlives the show.
        FlurryHelper.showAd(String.valueOf(getChannelState(adType).slotId), adType.name(), name);
    }

    public void onAdClicked(AdType adType, String name) {
        FlurryHelper.clickAd(String.valueOf(getChannelState(adType).slotId), adType.name(), name);
    }

    public void onRewarded(AdType adType, String name) {
        FlurryHelper.videoSuccess(String.valueOf(getChannelState(adType).slotId), adType.name(), name);
    }

    public void reportError(AdType adType, String name, int errorCode) {
        DebugLog.logMessageExtra(name + " " + adType + " errorCode : " + errorCode);
        FlurryHelper.errorAd(adType.name(), name);
    }

    public void reportError(AdType adType, String name, int errorCode, String detail) {
        // Logs the detail, then the same code log and analytics event as the three-argument form.
        DebugLog.logMessageExtra(name + " " + adType + " detail : " + detail);
        reportError(adType, name, errorCode);
    }

    public void reportEvent(int event, AdType adType, String name) {
        // Failures while building or sending the log are only logged. This method never throws to
        // its caller.
        try {
            JSONObject log = new JSONObject();
            log.put("event", event);
            log.put("ad_type", adType.name());
            log.put("ad_name", name);
            log.put("position", getChannelState(adType).slotId);
            LogSender.getInstance(AdSdk.getActivity()).sendShowAdLog(log);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
