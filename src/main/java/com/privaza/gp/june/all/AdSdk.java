/*
 * Decides whether and how an ad is shown for a numbered position, and drives a main-thread Handler
 * that shows and dismisses a loading dialog around channel ads. init must be called first with the
 * host Activity: it stores the Activity, reports diagnostics and posts initTask. initTask attaches
 * one shared ChannelListener to every non-Null channel and queues a config load when AdManager
 * reports no ads. showAd checks the position's server parameters, limits, probability and
 * cool-downs, then passes an AdSlot to showInterstitial, showVideo or showBanner, each of which
 * posts it to AdManager. onChannelAdShown and onChannelAdClosed feed the Handler's dialog states.
 */
package com.privaza.gp.june.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.adconfig.AdSlot;
import com.privaza.gp.june.all.adconfig.ExtSite;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.callback.AdCallback;
import com.privaza.gp.june.all.callback.listener.ChannelListener;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.diagnostics.DiagnosticReporter;
import com.privaza.gp.june.all.util.ConfigStore;
import com.ixlalin.IxlaLinApi;
import com.d.flurryanalytics.FlurryHelper;

import java.util.Random;

public class AdSdk {
    public static String appId = "217";
    public static boolean enabled = false;

    /**
     * Set by init and used as the Context for every dialog and toast the handler builds.
     */
    private static Activity activity = null;

    private static String loadingText = "";
    private static String closeText = "";

    public static Activity getActivity() {
        return activity;
    }

    public static void init(Activity activity) {
        // Only the first call has any effect; later calls keep the first Activity even when passed
        // a different one.
        if (initStarted) {
            return;
        }
        initStarted = true;
        DebugLog.logMessage("initAd");

        AdSdk.activity = activity;

        loadingText = "Loading...";
        closeText = "close";

        DiagnosticReporter.report();

        // The 1 ms post runs initTask later on the main looper, not inside this call.
        getHandler().postDelayed(initTask, 1);
    }

    private static Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ChannelListener listener = new ChannelListener();
            ChannelType[] values = ChannelType.values();
            for (int i = 0; i < values.length; i++) {
                ChannelType channel = values[i];
                // The Null entry stands for no channel, so it is given no listener.
                if (channel != ChannelType.Null) {
                    ChannelRegistry.managerOf(channel).setListener(listener);
                }
            }
            // The config load is queued through the handler only when hasAds reports false for
            // AdType.Null.
            if (!AdManager.getInstance().hasAds(PopConfig.AdType.Null)) {
                getHandler().sendEmptyMessage(LOAD_CONFIG);
            }
        }
    };

    private static ProgressDialog pd = null;
    private static Handler handler = null;
    private static boolean initStarted = false;

    /**
     * Message codes for the main-thread handler; getHandler shows how each one moves the loading
     * dialog between states.
     */
    private static final int LOADED = 1;//通知开始显示界面
    private static final int ERROR = 2;//通知界面Dismiss
    private static final int TIMER = 3;//加载超时提示
    private static final int LOAD_CONFIG = 4;//加载广告配置
    private static final int SHOW_AFTER_ERROR = 5;//报错后显示广告
    private static final int TOAST = 6;//页面toast

    public static void loadConfig() {
        // Dropping queued LOAD_CONFIG messages keeps an already pending request from starting
        // another fetch after this one.
        getHandler().removeMessages(LOAD_CONFIG);
        AdManager.getInstance().fetchConfig();
    }

    /**
     * Stays true for one second after each interstitial request; any request arriving in that
     * window is dropped without a callback.
     */
    private static volatile boolean interstitialBusy = false;

    private static void showInterstitial(final AdSlot slot) {
        if (interstitialBusy) {
            return;
        }

        interstitialBusy = true;
        // The background thread clears the flag after 1000 ms; if the sleep is interrupted, the
        // flag stays set.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    interstitialBusy = false;
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }.start();

        slot.adType = PopConfig.AdType.AD;

        // AdManager.showAd runs on the main looper after 1 ms, not on the caller's thread.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showAd(slot);
            }
        }, 1);
    }

    private static volatile boolean videoBusy = false;

    private static void showVideo(final AdSlot slot) {
        if (videoBusy) {
            return;
        }

        videoBusy = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    videoBusy = false;
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }.start();

        slot.adType = PopConfig.AdType.Video;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showVideo(slot);
            }
        }, 1);
    }

    /**
     * Checks run in this order: missing server parameters, the per-position count limit, the
     * AD-only probability draw, channel fallback, then type-specific timing. Only the failure,
     * limit and probability outcomes reach the callback.
     */
    public static void showAd(int position, AdCallback callback) {
        ExtSite ext = AdManager.getInstance().getCoverParam(position);
        DebugLog.logMessage("show()");
        AdSlot slot = new AdSlot();
        slot.adSource = callback;
        slot.slotId = position;
        slot.enabled = false;
        slot.channel = ChannelType.Null;
        if (ext == null) {
            // A non-negative position without parameters reports event 1 and fails; a negative
            // position skips every check and goes straight to video.
            if (position >= 0) {
                DebugLog.logMessageAlt(String.format("位置%d的广告不能显示(服务器控制)", position));
                AdManager.getInstance().reportEvent(1, slot.slotId, null);
                if (callback != null) {
                    callback.onFail(PopConfig.AdType.AD.value);
                }
            } else {
                showVideo(slot);
            }
        } else if (ext.limit > 0 && AdManager.getInstance().getPositionCount(position) >= ext.limit) {
            if (callback != null) {
                callback.onLimit(ext.type.value);
            }
        } else {
            // Only AD entries with a negative siteId mark the slot enabled; every other case
            // leaves it false.
            if (ext.type == PopConfig.AdType.AD && ext.siteId < 0) {
                slot.enabled = true;
            }
            // prop is out of 1000: with prop 300, draws 0 to 299 pass and 300 to 999 fail, so
            // about 30% of AD requests go on.
            if (ext.type == PopConfig.AdType.AD && new Random().nextInt(1000) >= ext.prop) {
                if (callback != null) {
                    DebugLog.logMessageExtra("概率控制不显示");
                    callback.onFail(ext.type.value);
                }
                return;
            }

            slot.channel = ext.platform;
            // A channel that lacks this ad type, or has reached its failure limit, falls back to
            // ChannelType.Null before the slot is shown.
            if (slot.channel != ChannelType.Null) {
                if (!ChannelRegistry.managerOf(slot.channel).supports(ext.type)) {
                    DebugLog.logMessageExtra(slot.channel + " 没有 " + ext.type + " 广告");
                    slot.channel = ChannelType.Null;
                } else if (ChannelRegistry.managerOf(slot.channel).failLimitReached(ext.type)) {
                    DebugLog.logMessageExtra(slot.channel + " 的 " + ext.type + " 广告播放失败次数太多，切换为默认广告");
                    slot.channel = ChannelType.Null;
                }
            }
            if (ext.type == PopConfig.AdType.AD) {
                // A negative first_start_time or next_show_time turns interstitials off entirely,
                // with no callback and no event.
                if (IxlaLinApi.first_start_time < 0 || IxlaLinApi.next_show_time < 0) {
                    return;
                }
                // While firstLoginTime is positive, the new-player wait applies; e.g. with
                // first_start_time 60, ads are blocked until 60,000 ms after firstLoginTime. After
                // that the field is zeroed, so the check is skipped from then on.
                if (IxlaLinApi.firstLoginTime > 0) {
                    if (System.currentTimeMillis() - IxlaLinApi.firstLoginTime <= IxlaLinApi.first_start_time * 1000) {
                        DebugLog.logMessage("新玩家游戏时间未超过" + IxlaLinApi.first_start_time + "秒，不弹广告");
                        AdManager.getInstance().reportEvent(2, slot.slotId, null);
                        return;
                    } else {
                        IxlaLinApi.firstLoginTime = 0;
                    }
                }
                // next_show_time is in seconds and adStartTime in milliseconds, hence the * 1000
                // before comparing elapsed time.
                if (System.currentTimeMillis() - IxlaLinApi.adStartTime <= IxlaLinApi.next_show_time * 1000) {
                    DebugLog.logMessage("插屏广告冷却中,冷却时间" + IxlaLinApi.next_show_time);
                    AdManager.getInstance().reportEvent(2, slot.slotId, null);
                    return;
                }
                // VIP status suppresses interstitials here, after the timing checks and without a
                // callback.
                if (IxlaLinApi.isVip) {
                    return;
                }
                showInterstitial(slot);
            } else if (ext.type == PopConfig.AdType.Video) {
                // The click is recorded before the cool-down check, so blocked attempts are
                // recorded too.
                FlurryHelper.clickVideoButton(String.valueOf(position));
                // A blocked video reports event 2 and shows a toast, but does not call the
                // callback.
                if (System.currentTimeMillis() - IxlaLinApi.videoStartTime <= IxlaLinApi.video_next_show_time * 1000L) {
                    DebugLog.logMessage("视频广告冷却中,冷却时间" + IxlaLinApi.video_next_show_time);
                    AdManager.getInstance().reportEvent(2, slot.slotId, null);
                    IxlaLinApi.toast("please try later!");
                    return;
                }
                showVideo(slot);
            } else {
                // Any type other than AD or Video is shown as a banner, which is also skipped for
                // VIP users.
                if (IxlaLinApi.isVip) {
                    return;
                }
                showBanner(position, callback);
            }
        }
    }

    private static volatile boolean bannerBusy = false;

    /**
     * Builds its own slot, so it can be called directly as well as from showAd; it drops repeat
     * calls for one second in the same way as the other show methods.
     */
    public static void showBanner(int position, AdCallback callback) {
        if (bannerBusy) {
            return;
        }

        bannerBusy = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    bannerBusy = false;
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }.start();

        final AdSlot slot = new AdSlot();
        slot.adSource = callback;
        slot.slotId = position;
        slot.enabled = false;
        slot.channel = ChannelType.Null;
        slot.adType = PopConfig.AdType.Banner;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showBanner(slot);
            }
        }, 1);
    }

    /**
     * Only the channel held in AdChannel.currentChannel is asked to destroy its banner; when none
     * is held, nothing happens.
     */
    public static void destroyChannel() {
        if (AdChannel.currentChannel != null) {
            AdChannel.currentChannel.destroyBanner();
        }
    }


    /**
     * Saves the channel and type so SHOW_AFTER_ERROR can replay them after a timeout, then moves
     * the handler to LOADED.
     */
    public static void onChannelAdShown(ChannelType channel, PopConfig.AdType adType) {
        lastChannel = channel;
        pendingType = adType;
        getHandler().sendEmptyMessage(LOADED);
    }


    /**
     * Every close sends ERROR, whatever the channel or type, which dismisses the dialog and
     * cancels the pending TIMER.
     */
    public static void onChannelAdClosed(ChannelType channel, PopConfig.AdType adType) {
        getHandler().sendEmptyMessage(ERROR);
    }

    private static ChannelType lastChannel = null;
    /**
     * Holds Video until the first onChannelAdShown call replaces it.
     */
    private static PopConfig.AdType pendingType = PopConfig.AdType.Video;

    public static void showToast(String userInfo) {

        Message message = new Message();
        message.what = TOAST;
        message.obj = userInfo;
        getHandler().sendMessage(message);
    }

    private static Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so every message below runs on the UI thread no matter
            // which thread sent it.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // LOADED shows a loading dialog and schedules TIMER in 20 s; ERROR dismisses
                    // it and cancels TIMER. TIMER swaps in a dialog with a close button and
                    // schedules SHOW_AFTER_ERROR in 10 s; SHOW_AFTER_ERROR replays the saved ad
                    // and sends ERROR.
                    switch (msg.what) {
                        case TIMER:
                            if (pd != null) {
                                pd.dismiss();
                            }
                            pd = new ProgressDialog(getActivity());
                            pd.setMessage(loadingText);
                            pd.setCancelable(false);
                            pd.setCanceledOnTouchOutside(false);
                            pd.setButton(AlertDialog.BUTTON_POSITIVE, closeText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing close starts the replay at once instead of waiting
                                    // for the 10 s delayed message.
                                    pd.dismiss();
                                    getHandler().sendEmptyMessage(SHOW_AFTER_ERROR);
                                    pd = null;
                                }
                            });
                            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    getHandler().removeMessages(ERROR);
                                    // Any dismissal of this dialog clears adShowing, even one that
                                    // does not go through ERROR.
                                    ConfigStore.adShowing = false;
                                }
                            });
                            pd.show();
                            getHandler().sendEmptyMessageDelayed(SHOW_AFTER_ERROR, 10000);
                            break;
                        case SHOW_AFTER_ERROR:
                            // Replays with the channel and type saved by the latest
                            // onChannelAdShown.
                            ChannelRegistry.managerOf(lastChannel).showPendingAd(pendingType);
                            getHandler().sendEmptyMessage(ERROR);
                            break;
                        case LOADED:
                            // adShowing stays true from LOADED until ERROR arrives or the timeout
                            // dialog is dismissed.
                            ConfigStore.adShowing = true;
                            if (pd != null) {
                                pd.dismiss();
                            }
                            pd = new ProgressDialog(getActivity());
                            pd.setCancelable(false);
                            pd.setMessage(loadingText);
                            pd.setCanceledOnTouchOutside(false);
                            pd.show();
                            // If no ERROR cancels it within 20 s, TIMER replaces this plain dialog
                            // with one the user can close.
                            getHandler().sendEmptyMessageDelayed(TIMER, 20000);

                            break;

                        case ERROR:
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            ConfigStore.adShowing = false;
                            getHandler().removeMessages(TIMER);
                            // Clearing ERROR here also drops any duplicate ERROR messages already
                            // queued.
                            getHandler().removeMessages(ERROR);
                            break;

                        case LOAD_CONFIG:
                            loadConfig();
                            break;

                        case TOAST://弹Toast提示
                            // msg.obj carries the text passed to showToast, shown against the
                            // Activity stored by init.
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
        return handler;
    }
}
