/*
 * One ad channel entry from a config string: the raw channel key, its resolved ChannelType, a
 * display weight, a price and a display flag.
 */
package com.privaza.gp.june.all.adconfig;

import com.privaza.gp.june.all.channel.ChannelType;

public class AdDetail {

	/*渠道id*/
	private String channelKey; 
	
	/*渠道信息*/
	private ChannelType channel; 
	
	/*显示权重*/
	private int weight;
	
	/*价格*/
	private int price;
	
	/*显示标志*/
	public int displayFlag =0;
	
	/**
	 * Stores the raw key and resolves it through ChannelType.parseType in the same call, so the
	 * two channel fields stay in step.
	 */
	public void setChannel(String channel) {
		this.channelKey = channel;
		this.channel = ChannelType.parseType(channel);
	}
	
	public ChannelType getChannel(){
		return channel;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

 
}
