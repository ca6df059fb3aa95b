/*
 * Plain data that binds a slot id and slot type to a channel and an ad source instance; the
 * channel starts as ChannelType.Null and the slot starts disabled.
 */
package com.privaza.gp.june.all.adconfig;

import com.privaza.gp.june.all.callback.AdCallback;
import com.privaza.gp.june.all.channel.ChannelType;

public class AdSlot {
	
	/**用来绑定实例，代表与哪个广告位绑定*/
	public int slotId;
	
	/**代表广告位类型*/
	public PopConfig.AdType adType;
	
	public ChannelType channel = ChannelType.Null;
	public boolean enabled = false;
	
	/**广告源实例*/
	public AdCallback adSource; 
 
}
