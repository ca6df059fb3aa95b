/*
 * A placeholder channel that reports itself as Null, supports no ad type and returns false from
 * canShow for every type. Its load and show overrides just call the base versions and log. One
 * instance is created eagerly and shared through getInstance.
 */
package com.privaza.gp.june.all.channel;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;

/**
 * 这是一个默认的广告渠道
 */
public class DefaultChannel extends AdChannel {

    private static DefaultChannel instance = new DefaultChannel();

    public static DefaultChannel getInstance() {
        return instance;
    }

    @Override
    public void loadVideo() {
        super.loadVideo();
        DebugLog.logMessage("DefaultChannel InitVideo");
    }

    @Override
    public void showInterstitial(int slotId) {
        super.showInterstitial(slotId);
        DebugLog.logMessage("DefaultChannel ShowAd");
    }

    @Override
    public void showVideo(int slotId) {
        super.showVideo(slotId);
        DebugLog.logMessage("DefaultChannel ShowVideo");
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.Null;
    }

    @Override
    public boolean supports(AdType adType) {
        return false;
    }

    @Override
    public boolean canShow(AdType adType) {
        return false;
    }

}
