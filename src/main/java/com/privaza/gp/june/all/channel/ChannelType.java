/*
 * Lists the ad channels by a lowercase name and maps each one to the singleton object that loads
 * and shows its ads. Constants without their own class, here Null, adcolony and mopub, fall back
 * to DefaultChannel. parseType turns a config string into a constant.
 */
package com.privaza.gp.june.all.channel;

import com.privaza.gp.june.all.channel.adsprinkle.SprinkleChannel;
import com.privaza.gp.june.all.channel.admob.AdMobChannel;
import com.privaza.gp.june.all.channel.applovin.AppLovinAdChannel;
import com.privaza.gp.june.all.channel.facebook.FacebookAdChannel;
import com.privaza.gp.june.all.channel.unity.UnityChannel;
import com.privaza.gp.june.all.channel.vungle.VungleChannel;

import java.util.Locale;

/**
 * 这些都是渠道的唯一 标志
 */
public enum  ChannelType {
    /**
     * Null, with an empty name, is the "no channel" marker.
     */
    Null(""),
    vungle("vungle"),
    unity("unity"),
    sprinkle("sprinkle"),
    facebook("facebook"),
    admob("admob"),
    adcolony("adcolony"),
    applovin("applovin"),
    mopub("mopub");

    private String _name = "";
    private ChannelType(String n) {
        _name = n;
    }

    public AdChannel manager() {
        AdChannel instance;
        switch (this) {
            case admob:
                instance = AdMobChannel.getInstance();
                break;
            case applovin:
                instance = AppLovinAdChannel.getInstance();
                break;
            case facebook:
                instance = FacebookAdChannel.getInstance();
                break;
            case unity:
                instance = UnityChannel.getInstance();
                break;
            case vungle:
                instance = VungleChannel.getInstance();
                break;
            case sprinkle:
                instance = SprinkleChannel.getInstance();
                break;
            default:
                instance = DefaultChannel.getInstance();
                break;
        }
        return instance;
    }

    public String getName(){
        return _name;
    }
    /**
     * Matching ignores case, so "AdMob" gives admob. An unknown name or a null input throws inside
     * the try, prints the trace and yields Null. Locale.ROOT keeps lowercasing independent of the
     * device locale.
     */
    public static ChannelType parseType(String sType) {
        ChannelType t = Null;
        try {
            t = valueOf(sType.toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }
}
