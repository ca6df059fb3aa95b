/*
 * Holds a queue of ad channels for each ad type and starts them loading one at a time. addChannel
 * appends a channel once per type, and loadNext pops the head and calls the matching load method
 * on its manager. loadAds starts the interstitial queue, while initVideoAndBanner and initChannels
 * each run once behind a static flag and post their work to the activity's UI thread.
 */
package com.privaza.gp.june.all.channel;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.adsprinkle.SprinkleChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelRegistry {

    /**
     * Channel reload code reads this map directly to see whether a type's queue has drained; list
     * order is load order.
     */
    public static HashMap<AdType, List<ChannelType>> channelsByType = new HashMap<>();

    public static boolean initStarted = false;

    private static boolean channelsInitStarted = false;


    public static void addChannel(AdType adType, ChannelType channel) {
        // Null is dropped so addChannel does not queue the marker that firstChannel returns for an
        // empty queue.
        if (channel != ChannelType.Null) {
            if (!channelsByType.containsKey(adType)) {
                channelsByType.put(adType, new ArrayList<ChannelType>());
            }
            // Duplicates are ignored: adding admob twice to AD leaves one entry.
            if (!channelsByType.get(adType).contains(channel)) {
                channelsByType.get(adType).add(channel);
            }

        }
    }

    private static void removeChannel(AdType adType, ChannelType channel) {
        channelsByType.get(adType).remove(channel);
    }

    private static ChannelType firstChannel(AdType adType) {
        if (!channelsByType.containsKey(adType)) {
            return ChannelType.Null;
        } else if (channelsByType.get(adType).size() == 0) {
            return ChannelType.Null;
        } else {
            return channelsByType.get(adType).get(0);
        }
    }

    public static void loadAds() {
        ChannelRegistry.loadNext(AdType.AD);
    }

    public static void initVideoAndBanner() {
        if (!initStarted) {
            // The flag is set before posting, so a second call made before the runnable runs still
            // returns early.
            initStarted = true;
            AdSdk.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadNext(AdType.Video);
                    loadNext(AdType.Banner);
                }
            });

        }
    }

    public static void initChannels() {
        if (!channelsInitStarted) {
            channelsInitStarted = true;
            AdSdk.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdManager.getInstance().fetchNetData(AdSdk.getActivity());
                    SprinkleChannel.getInstance().loadInterstitial();
                }
            });

        }
    }

    // Takes the next queued channel for the type off the list and starts loading it
    public static void loadNext(AdType adType) {
        ChannelType channel = firstChannel(adType);
        if (channel == ChannelType.Null) {
            // An empty Video queue falls through to initChannels; empty AD or Banner queues do
            // nothing.
            if(adType == AdType.Video){
                initChannels();
            }
        } else {
            DebugLog.logMessageAlt("Begin : " + channel);
            // The entry is removed before its load starts, so with AD [admob, unity] this call
            // loads admob and leaves [unity].
            removeChannel(adType, channel);
            // sprinkle is dequeued without a load call here; initChannels loads its interstitial.
            if (channel != ChannelType.sprinkle) {
                switch (adType) {
                    case AD:
                        ChannelRegistry.managerOf(channel).loadInterstitial();
                        break;
                    case Banner:
                        ChannelRegistry.managerOf(channel).loadBanner();
                        break;
                    case Video:
                        ChannelRegistry.managerOf(channel).loadVideo();
                        break;
                }
            }
        }
    }

    public static AdChannel managerOf(ChannelType channel) {
        return channel.manager();
    }

}
