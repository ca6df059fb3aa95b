/*
 * Loads ad configuration JSON and picks an ad channel for each interstitial, video or banner
 * request. Show requests are cached by type and slot, then posted to a main-looper Handler, whose
 * message 2 runs handleShow. handleShow asks selectAd for a channel; selectAd applies the group's
 * pop mode, per-channel daily caps from getShowCount, and the channel's own canShow. When a video
 * request finds nothing, handleShow can reroute it to an AD-group interstitial. fetchNetData saves
 * raw config to SharedPreferences on a background thread, and a later fetchConfig parses it into
 * PopConfig groups. Results reach the slot's adSource through Handler messages 1, 5, 6, 8 and 9.
 */
package com.privaza.gp.june.all.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.AdDetail;
import com.privaza.gp.june.all.adconfig.AdSlot;
import com.privaza.gp.june.all.adconfig.ExtSite;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.adrequest.ConfigUrlBuilder;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.channel.adsprinkle.util.AssetUtils;
import com.privaza.gp.june.all.channel.facebook.FacebookAdChannel;
import com.privaza.gp.june.all.diagnostics.DiagnosticReporter;
import com.privaza.gp.june.all.log.LogSender;
import com.privaza.gp.june.all.util.ConfigStore;
import com.privaza.gp.june.all.util.JsonUtil;
import com.ixlalin.IxlaLinApi;
import com.privaza.OffPaySdk2.log.PayRecordStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告(视频, 插屏, 横幅)逻辑及数据管理
 */
public class AdManager {
	
	/**
	 * Created lazily by the first getInstance call and reused for the life of the process.
	 */
	private static AdManager instance = null;
	
	//存储coverParam站点信息
	private HashMap<Integer,ExtSite> coverParams = new HashMap<Integer,ExtSite>();
	
	//存放所有广告定义类
	private HashMap<PopConfig.AdType,PopConfig> adGroups = null;
	//缓存请求过展示的广告位(按广告类型和位置)
	private HashMap<String,AdSlot> adCache = new HashMap<String,AdSlot>();
	//控制信号量,当前是否正在请求广告信息
	private boolean requesting = false;
	//是否已经加载过广告配置信息
	private boolean configLoaded = false;
	//广告冷却时间,单位为毫秒
	private long adCooldownTime = 0;
	
	/**
	 * Set by notifyPlaySuccess when an enabled AD slot succeeds; holds the epoch milliseconds of
	 * that success.
	 */
	private long lastRewardTime = 0;
	
	/**
	 * Every caller, including handleShow's internal calls, shares this one instance, so its
	 * caches, counters and fallback flags are shared too.
	 */
	public static AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	/**
	 * Returns null for any site id that no coverParam entry in the loaded config supplied.
	 */
	public ExtSite getCoverParam(int site){
		if(coverParams.containsKey(site)){
			return coverParams.get(site);
		}
		return null;
	}
	
	private AdManager() { }
	
	/**
	 * 按广告类型和位置缓存广告位,供后续回调查找
	 * @param slot
	 */
	private void cacheAd(AdSlot slot) {
		// A null slot is ignored, so callbacks for it later find nothing in the cache and pass a
		// null slot to the Handler.
		if(slot == null){
			return;
		}
		// The key joins the type's string form and the slot id, for example Video_3. A later slot
		// with the same type and id replaces the earlier one, and findCachedAd must build its key
		// the same way.
		String idx = slot.adType + "_" + slot.slotId;
		adCache.put(idx, slot);
	}
	
	/**
	 * Returns null when no slot was cached under this type and id; the Handler cases check for
	 * null before calling adSource.
	 */
	private AdSlot findCachedAd(PopConfig.AdType type, int slotId) {
		String idx = type + "_" + slotId;
		if (adCache.containsKey(idx)) {
			return adCache.get(idx);
		}
		return null;
	}
	
	/**
	 * 添加广告频道组(不同类型的广告分组)
	 * @param group
	 */
	public void addAdGroup(PopConfig group) {
		// A group whose AdType is already present replaces the old one, so the last matching
		// "data" entry in the config wins.
		if (adGroups == null) {
			adGroups = new HashMap<PopConfig.AdType,PopConfig>();
		}
		adGroups.put(group.getAdType(), group);
	}
	
	public boolean hasAds(PopConfig.AdType adType) {
		try {
			// With no groups loaded, even the Null query answers false. The Handler's message 1
			// relies on this to decide whether to load the config again.
			if (adGroups == null || adGroups.isEmpty()) return false;
			// Null asks only whether any group is loaded at all, not whether it has ad details.
			if (adType == PopConfig.AdType.Null) return true;
			// A missing group or an empty detail list counts as no ads. An exception, such as a
			// group with a null detail list, is logged and also gives false.
			if (!adGroups.containsKey(adType) || adGroups.get(adType).getAdDetails().size() <= 0) return false;
		} catch (Exception e) {
			DebugLog.logException(e);
			return false;
		}
		return true;
	}
	
	/**
	 * 展示普通广告--插屏
	 */
	public void showAd(AdSlot slot) {
		DebugLog.logMessageAlt("showAd : " +slot.slotId +"=>"+ slot.enabled);
		// The slot is cached before any branch so that later notifyPlayFailed or notifyPlaySuccess
		// calls can find it by type and slot id.
		cacheAd(slot);
		// While another ad is on screen, the request is answered at once with message 8
		// (onPlaying) and is not queued.
		if(ConfigStore.adShowing){
			notifyPlaying(slot);
			return ;
		}
		Message msg = new Message();
		msg.obj = slot;
		// Message 2 reaches handleShow on the main thread. Message 1 reports onNoData and may
		// trigger a config load.
		if (hasAds(PopConfig.AdType.AD)) { //数据包含广告
			msg.what = 2;
			getHandler().sendMessage(msg);
		} else {
			msg.what = 1;
			getHandler().sendMessage(msg);
		}
	}
	
	/**
	 * 展示奖励广告--视频+积分
	 */
	public void showVideo(AdSlot slot) {
		DebugLog.logMessageAlt("showVideo : " +slot.slotId +"=>"+ slot.enabled);
		cacheAd(slot);
		if(ConfigStore.adShowing){
			notifyPlaying(slot);
			return ;
		}
		Message msg = new Message();
		msg.obj = slot;
		// An empty Video group sends message 1 directly, so handleShow's fallback to AD-group ads
		// is not reached from this path.
		if (hasAds(PopConfig.AdType.Video)) { // 数据包含视频广告
			msg.what = 2;
			getHandler().sendMessage(msg);
		} else {
			msg.what = 1;
			getHandler().sendMessage(msg);
		}
	}
	
	/**
	 * 展示横幅广告--banner
	 */
	public void showBanner(AdSlot slot) {
		DebugLog.logMessageAlt("showBanner : " +slot.slotId +"=>"+ slot.enabled);
		// Unlike showAd and showVideo, there is no ConfigStore.adShowing check, so banners are
		// requested even while another ad is showing.
		cacheAd(slot);
		Message msg = new Message();
		msg.obj = slot;
		if (hasAds(PopConfig.AdType.Banner)) { // 数据包含横幅广告
			msg.what = 2;
			getHandler().sendMessage(msg);
		} else {
			msg.what = 1;
			getHandler().sendMessage(msg);
		}
	}

	/**
	 * 搜索是否有可用的视频广告
	 * @return boolean
	 */
	public boolean canShowVideo() {
		// Any exception, including a missing Video or AD group, is logged and gives false.
		try {
			// Any Video-group entry with a real channel, under its daily cap and accepted by the
			// channel's canShow makes the answer true immediately.
			ArrayList<AdDetail> adlist = adGroups.get(PopConfig.AdType.Video).getAdDetails(); // 优先查询视频广告
	        for (AdDetail adDetail : adlist) {
	        	ChannelType channel = adDetail.getChannel();
				if (channel == ChannelType.Null) {
					continue;
				}
				// getPrice acts as the daily show limit: with a price of 5 and 5 shows today, the
				// entry is skipped.
				if (getShowCount(channel, PopConfig.AdType.Video) >= adDetail.getPrice()) {
		        	continue; // 已达到展示上限,不再展示
		        }
				AdChannel c = ChannelRegistry.managerOf(channel);
				if (!c.canShow(PopConfig.AdType.Video)) {
		        	continue; //不能展示的频道
		        }
				return true;
	        }
			// Cooldown is next_show_time seconds after rewardAdStartTime. For example, with a
			// value of 60 and the last rerouted ad 40 seconds ago, 40000 < 60000, so the answer is
			// false.
			if (System.currentTimeMillis() - IxlaLinApi.rewardAdStartTime < IxlaLinApi.next_show_time * 1000) { //视频广告冷却
				DebugLog.logMessage("广告冷却中,冷却时间" + IxlaLinApi.next_show_time);
				return false;
			}
			// Only reached when no video channel qualifies and the cooldown has passed; AD-group
			// interstitials then stand in for the video.
			adlist = adGroups.get(PopConfig.AdType.AD).getAdDetails(); // 查询全量广告
			for (AdDetail adDetail : adlist) {
				ChannelType channel = adDetail.getChannel();
				// These filters must match handleShow's fallback scan; otherwise this method could
				// promise an ad that handleShow will not pick.
				if ((channel == ChannelType.facebook && facebookEnabled == 0)||
				    (channel == ChannelType.Null)||
				    (channel == ChannelType.admob && admobEnabled == 0)||
				    (channel == ChannelType.sprinkle)
				) {
					continue; // 过滤无效类型广告
				}
				if (getShowCount(channel, PopConfig.AdType.AD) >= adDetail.getPrice()) { // 全量广告是否达到展示上限
					continue;
				}
				AdChannel c = ChannelRegistry.managerOf(channel);
				if (!c.canShow(PopConfig.AdType.AD)) { // 全量广告是否可以显示
					continue;
				}
				return true;
			}
      } catch (Exception e) {
    	  DebugLog.logException(e);
      }
      return false;
	}
	
	/**
	 *  广告展示的实际业务操作
	 * @param slot
	 */
	private void handleShow(AdSlot slot) {
		// Cleared on every call because onAdPlayed and the switch below read this shared flag, and
		// a stale true would start the reward cooldown for an ordinary show.
		rewardFallback = false;
		if(slot == null){
			return;
		}
		// 获取一个渠道
		SelectResult ret = getInstance().selectAd(slot.adType, slot.slotId, slot.channel);
		// selectAd never returns a null channel; ChannelType.Null means that no channel qualified.
		DebugLog.logMessageExtra(ret.channel.getName());
		List<AdDetail> adlist = new ArrayList<AdDetail>();
		boolean buildInAd = false; //视频冷却中或已改用全量广告时为true
		JSONArray dataArray = new JSONArray(); //数据上报内容
		// Empty selection for a video slot: during the cooldown the request is only reported (type
		// 3). Otherwise the first usable AD-group entry is taken instead.
		if (ret.channel == ChannelType.Null) {
			if (slot.adType == PopConfig.AdType.Video) { //是否要激活全量广告类型的广告
				if (System.currentTimeMillis() - IxlaLinApi.rewardAdStartTime < IxlaLinApi.next_show_time * 1000) { //视频广告冷却
					DebugLog.logMessage("广告冷却中,冷却时间" + IxlaLinApi.next_show_time);
					buildInAd = true;
					reportEvent(3,slot.slotId,null);
				}
				else if (hasAds(PopConfig.AdType.AD)) {
					// This scan repeats canShowVideo's AD-group filters so that both methods agree
					// on which fallback channels are usable.
					adlist = adGroups.get(PopConfig.AdType.AD).getAdDetails();
					// 全量广告是否达到展示上限
					for (AdDetail adDetail : adlist) {
						ChannelType channel = adDetail.getChannel();
						if ((channel == ChannelType.facebook && facebookEnabled == 0)||
						    (channel == ChannelType.Null)||
						    (channel == ChannelType.admob && admobEnabled == 0)||
						    (channel == ChannelType.sprinkle)
						) {
							continue; // 过滤无效类型广告
						}
						if (getShowCount(channel, PopConfig.AdType.AD) >= adDetail.getPrice()) {
							continue;
						}
						// 全量广告是否可以显示
						AdChannel c = ChannelRegistry.managerOf(channel);
						if (!c.canShow(PopConfig.AdType.AD)) {
							continue;
						}
						// Reached only for the first entry that passes every filter; the break
						// below stops the scan there.
						buildInAd = true;
						// The slot object is rewritten in place. Later code, and anyone holding
						// the slot, sees slot id 100 and type AD.
						slot.slotId = 100;
						slot.adType = PopConfig.AdType.AD;
						// Re-caching under the AD_100 key lets the interstitial's success or
						// failure callbacks find this slot. The old Video key still points to the
						// same object.
						cacheAd(slot);

						if (buildInAd) {
							ret = new SelectResult();
							ret.channel = adDetail.getChannel();
							ret.hasFallback = false; //无后备信息
							ret.allowed = true; //允许显示
							rewardFallback = true;
							break;
						}
					}
				}
			}
			// Still no channel, either because of the cooldown or because no fallback qualified.
			// The request ends here with a failure message.
			if(ret.channel == ChannelType.Null) { //无广告可展示
				// The cooldown case was already reported as type 3, so the diagnostic collection
				// and type-4 report are skipped for it.
				if (!buildInAd) {
					try {
						// Records why each configured entry was rejected: ad_error 1 means
						// facebook is not installed, 2 means the daily cap is reached, and 3 means
						// the channel's canShow refused.
						adlist = adGroups.get(slot.adType).getAdDetails();
						for (AdDetail adDetail : adlist) {
							ChannelType channel = adDetail.getChannel();
							if (channel == ChannelType.Null) {
								continue;
							}
							// When the slot names a channel, only that channel's entries are
							// diagnosed, to match selectAd's restriction.
							if (slot.channel != ChannelType.Null &&
									channel != slot.channel) {
								continue;
							}
							// Compares the channel name as text; any channel whose name is exactly
							// "facebook" is checked against the installed flag.
							if (adDetail.getChannel().getName().equals("facebook") &&
									!FacebookAdChannel.getInstance().facebookInstalled) { //facebook是否禁止
								JSONObject data = new JSONObject();
								data.put("ad_name",adDetail.getChannel().getName());
								data.put("ad_type", slot.adType);
								data.put("ad_error",1);
								dataArray.put(data);
								continue;
							}
							if (getShowCount(channel, slot.adType) >= adDetail.getPrice()) { //已达到展示上限
								JSONObject data = new JSONObject();
								data.put("ad_name",adDetail.getChannel().getName());
								data.put("ad_type", slot.adType);
								data.put("ad_error",2);
								dataArray.put(data);
								continue;
							}
							// 是否可以显示
							AdChannel c = ChannelRegistry.managerOf(channel);
							// Last check for the entry, so no continue is needed after recording
							// error 3.
							if (!c.canShow(slot.adType)) {
								JSONObject data = new JSONObject();
								data.put("ad_name",adDetail.getChannel().getName());
								data.put("ad_type", slot.adType);
								data.put("ad_error",3);
								dataArray.put(data);
							}
						}
						// For video slots the AD-group fallback candidates are diagnosed as well,
						// with ad_type written as the literal "AD".
						if (slot.adType == PopConfig.AdType.Video) {
							adlist = adGroups.get(PopConfig.AdType.AD).getAdDetails();
							for (AdDetail adDetail : adlist) {
								ChannelType channel = adDetail.getChannel();
								if ((channel == ChannelType.Null)||
										(channel == ChannelType.admob && admobEnabled == 0)) {
									continue; // 过滤无效类型广告
								}
								if (channel == ChannelType.facebook){
									if (facebookEnabled == 0) {
										continue;
									}
									if(!FacebookAdChannel.getInstance().facebookInstalled){
										JSONObject data = new JSONObject();
										data.put("ad_name",adDetail.getChannel().getName());
										data.put("ad_type", "AD");
										data.put("ad_error",1);
										dataArray.put(data);
										continue;
									}
								}
								if (channel == ChannelType.sprinkle) {
									continue;
								}
								if (getShowCount(channel, PopConfig.AdType.AD) >= adDetail.getPrice()) { // 全量广告是否达到展示上限
									JSONObject data = new JSONObject();
									data.put("ad_name",adDetail.getChannel().getName());
									data.put("ad_type", "AD");
									data.put("ad_error",2);
									dataArray.put(data);
									continue;
								}
								AdChannel c = ChannelRegistry.managerOf(channel);
								if (!c.canShow(PopConfig.AdType.AD)) { // 全量广告是否可以显示
									JSONObject data = new JSONObject();
									data.put("ad_name",adDetail.getChannel().getName());
									data.put("ad_type", "AD");
									data.put("ad_error",3);
									dataArray.put(data);
								}
							}
						}
					} catch(Exception ex) {
						DebugLog.logException(ex);
					}
					// Sent as error_type 4 with the collected array, which may be empty if every
					// entry was filtered silently.
					reportEvent(4,slot.slotId,dataArray);
				}
				Message msg = new Message();
				msg.obj = slot;
				// hasFallback is true when the selected group had any entries but none could be
				// used. That gives message 9, which calls onFail; an empty or missing group gives
				// message 1, which calls onNoData.
				if (ret.hasFallback) {
					msg.what = 9;
					getHandler().sendMessage(msg);
				} else {
					msg.what = 1;
					getHandler().sendMessage(msg);
				}
				return;
			}
		}
		try {
			// allowed comes from group.shouldShow in selectAd, or is true on the reroute path. A
			// server-side refusal ends the request with onNoData and a type-1 report.
			if (!ret.allowed) {  //频道根据配置信息禁止展示广告
				getHandler().sendMessage(getHandler().obtainMessage(1, slot));
				DebugLog.logMessageAlt(slot.adType + " , "+"当前位置(渠道)的广告不能显示(服务器控制) , "+slot.slotId);
				reportEvent(1,slot.slotId,null);
				return;
			}
		}catch (Exception e1) {
			DebugLog.logException(e1);
		}

		// 播放广告操作--该播放事件标注广告被展示
		getInstance().onAdPlayed(ret.channel, slot.slotId, slot.adType == PopConfig.AdType.Video ? "Video" : "Ad");
		// After a reroute, slot.adType is AD, so the switch below takes the AD case and shows an
		// interstitial; onAdPlayed above also received the type "Ad", and because rewardFallback
		// is set it starts the reward cooldown.
		AdChannel c = ChannelRegistry.managerOf(ret.channel);
		switch (slot.adType) {
			case AD:
				// For AD slots, AdSdk is notified only when the slot is enabled; the interstitial
				// is shown either way.
				if (slot.enabled) {
					AdSdk.onChannelAdShown(ret.channel, slot.adType);
				}
				ChannelRegistry.managerOf(ret.channel).showInterstitial(slot.slotId);
				break;
			case Video:
				// For a slot that is still a video here, rewardFallback is false because
				// handleShow cleared it at the start, so the channel's showVideo runs.
				if(!rewardFallback) {
					AdSdk.onChannelAdShown(ret.channel, slot.adType);
					c.showVideo(slot.slotId);
				} else {
					AdSdk.onChannelAdShown(ret.channel, slot.adType);
					c.showInterstitial(slot.slotId);
				}
				break;
			case Banner:
				// Banners are shown without calling AdSdk.onChannelAdShown.
				ChannelRegistry.managerOf(ret.channel).showBanner(slot.slotId);
				break;
		}
	}

	/**
	 * Error types sent from this class: 1 means the server disallowed the slot, 3 means the video
	 * cooldown is active, and 4 means no usable channel, with per-entry details.
	 */
	public void reportEvent(int error_type,int position,JSONArray dataArray){
		//广告展示错误信息上报
		JSONObject sendData = new JSONObject();
		try {
			// A JSONException is only printed, and the partly filled object is still sent below.
			sendData.put("error_type",error_type);
			sendData.put("position",position);
			if(dataArray !=null) {
				sendData.put("data",dataArray);
			}
			// send_time is in epoch milliseconds from the device clock.
			sendData.put("send_time",System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Needs AdSdk.getActivity() to supply the Context for LogSender.
		LogSender.getInstance(AdSdk.getActivity()).sendShowAdLog(sendData);
	}

	/**
	 * 加载广告配置信息
	 */
	public void fetchConfig() {
		// Guards against a second concurrent parse. Nothing in this class sets the flag back to
		// false, so later calls on this instance return here.
		if (requesting) {
			DebugLog.logMessageExtra("正在请求数据中，不需要重复请求...");
			return ;
		}
		requesting = true;
		try {
			// Reads the raw JSON that fetchNetData stored under the same file and key.
			SharedPreferences preferences = AdSdk.getActivity().getSharedPreferences("net_data_file", Context.MODE_PRIVATE);
			netData = preferences.getString("net_data_key", "");
			//如果没有缓存的配置信息,读取对应语言的本地配置
			if (netData == null || "".equals(netData)) {
				// With nothing cached, the language is the text after the first underscore of the
				// channel id. For example, a_en gives en, and a_en_x still gives en. Without an
				// underscore it stays empty.
				String channelInfo = PayRecordStore.getCgId(AdSdk.getActivity());
				String netLanguage = "";
				if (channelInfo != null && !channelInfo.equals("") && channelInfo.contains("_")) {
					String[] infos = channelInfo.split("_");
					netLanguage = infos[1];
				}
				// AssetUtils picks the bundled config text for that language.
				netData = AssetUtils.readAssetText(AdSdk.getActivity(), netLanguage);
				DebugLog.logMessageAlt("Local Data => " + netData);
			} else {
				DebugLog.logMessageAlt("SharedPreferences Data => " + netData);
			}
			// A null or empty result skips parsing, and configLoaded stays false.
			if (netData != null && !"".equals(netData)) {
				JSONObject jsonObject = new JSONObject(netData);
				// JSON without "status" leaves configLoaded false, so a later message 1 can call
				// AdSdk.loadConfig again.
				if (!jsonObject.has("status")) {
					// 如果服务器返回结果无状态信息,则忽略.
					return;
				}
				// Set for any status value, so a response with status other than 1 still marks the
				// config as loaded while adding no groups.
				configLoaded = true;
				// A missing or unreadable status gives 0, which skips all parsing below.
				int status = JsonUtil.getInt(jsonObject, "status", 0);
				if (status == 1) {
					if (jsonObject.has("is_vip")) {
						IxlaLinApi.isVip = (jsonObject.getInt("is_vip") == 1);
					}

					if (jsonObject.has("first_start_time")) {
						IxlaLinApi.first_start_time = jsonObject.getInt("first_start_time");
					}

					if (jsonObject.has("next_show_time")) {
						IxlaLinApi.next_show_time = jsonObject.getInt("next_show_time");
					}

					if (jsonObject.has("video_interval_time")) {
						IxlaLinApi.video_next_show_time = jsonObject.getInt("video_interval_time");
					}

					// 处理广告渠道配置信息
					if (jsonObject.has("ad_control")) {
						// Each entry has the form prefix@key=value|key=value. For example,
						// x@a=1|b=2 stores a=1 and b=2.
						JSONArray controlJsonArray = jsonObject.getJSONArray("ad_control");
						ConfigStore.configGroup = -1; // 不使用分组
						for (int i = 0; i < controlJsonArray.length(); ++i) {
							String controlStr = controlJsonArray.getString(i);
							// Only the part after the first @ is parsed; any further @ sections
							// are ignored.
							String[] control = controlStr.split("@");
							if (control.length < 2) {
								continue;
							}
							String[] conf = control[1].split("\\|");
							for (int ii = 0; ii < conf.length; ii++) {
								// A pair without "=" is skipped. For a=b=c the key is a and the
								// value is b.
								String[] pair = conf[ii].split("=");
								if (pair.length < 2) {
									continue;
								}
								String key = pair[0].trim();
								String val = pair[1].trim();
								// An existing key is never overwritten, so the first occurrence
								// across all entries wins.
								if (!ConfigStore.configValues.containsKey(key)) {
									ConfigStore.configValues.put(key, val);
								}
							}
						}
						DiagnosticReporter.checkSdkKeys(); // 控制信息加载完毕
					}
					// Sites are keyed by siteId, so a later entry with the same id replaces the
					// earlier one.
					if (jsonObject.has("coverParam")) { //是否有存在的唯一站点信息
						JSONArray coverParamList = jsonObject.optJSONArray("coverParam");
						if (coverParamList != null && coverParamList.length() > 0) {
							for (int i = 0; i < coverParamList.length(); i++){
								List<ExtSite> siteList = ExtSite.parseList(coverParamList.getJSONObject(i));
								if (siteList == null || siteList.size() == 0) {
									continue;
								}
								for (int j = 0; j < siteList.size(); j++) {
									this.coverParams.put(siteList.get(j).siteId,siteList.get(j));
								}
							}
						}
					}

					// Without a non-empty "data" array, no groups are added and message 4 is not
					// sent.
					JSONArray dataList = jsonObject.optJSONArray("data");
					if (dataList != null && dataList.length() > 0) {
						for (int i = 0; i < dataList.length(); ++i) {
							PopConfig group = new PopConfig();
							JSONObject data = dataList.getJSONObject(i);
							DebugLog.logMessageAlt("parse data:" + data.toString());
							group.parse(data);
							addAdGroup(group);
							// 处理广告冷却时间
							if (group.getAdType() == PopConfig.AdType.AD) {
								// ad_cd is read in seconds and stored in milliseconds. For
								// example, 30 becomes 30000.
								int cd = JsonUtil.getIntParsed(data, "ad_cd", 0);
								// Only AD-type groups set this value; a later AD group overrides
								// an earlier one.
								adCooldownTime = cd * 1000;
							}
						}
						//加载完毕配置项目后,通知主线程处理
						getHandler().sendEmptyMessage(4);
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
	
	/**
	 * Shared by fetchNetData's background thread and fetchConfig; fetchConfig overwrites it with
	 * the cached or bundled text.
	 */
	private String netData = "";
	/**
	 * Only downloads and saves the config; parsing happens later in fetchConfig, which reads the
	 * saved copy.
	 */
	public void fetchNetData(final Context context) {
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					final int maxRepeatCount = 2;
					int repeatCount = 0;
					// At most two attempts; the loop stops early on any result other than an empty
					// string, including null.
					while (repeatCount < maxRepeatCount) {
						repeatCount++;
						final ConfigUrlBuilder cd = new ConfigUrlBuilder(context);
						netData = cd.build();
						if (!"".equals(netData)) {
							break;
						}
					}
					// A null or empty result leaves the previously saved config untouched.
					if (netData != null && !"".equals(netData)) {
						DebugLog.logMessage(netData);
						SharedPreferences preferences = context.getSharedPreferences("net_data_file", Context.MODE_PRIVATE);
						final SharedPreferences.Editor et = preferences.edit();
						// commit writes synchronously on this background thread, so the data is on
						// disk before the thread ends.
						et.putString("net_data_key", netData).commit();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
	
	/**
	 * Result of selectAd, shared with handleShow.
	 */
	private class SelectResult {
		/**
		 * ChannelType.Null means that no channel was chosen.
		 */
		public ChannelType channel;
		/**
		 * False when the group's shouldShow refuses this slot; forced to true if shouldShow
		 * throws.
		 */
		public boolean allowed;
		/**
		 * True when the group had any ad entries; it decides between message 9 and message 1 when
		 * nothing is chosen.
		 */
		public boolean hasFallback = true;
	}
	
	/**
	 *  选择展示广告的频道
	 * @param adType 广告类型
	 * @param slotId 广告位置
	 * @param targetChannel 指定频道
	 * @return 选择结果
	 */
	public SelectResult selectAd(PopConfig.AdType adType, int slotId, ChannelType targetChannel) {
		// These defaults are returned unchanged when the requested type has no loaded ads.
		SelectResult ret = new SelectResult();
		ret.channel = ChannelType.Null;
		ret.allowed = false;
		ret.hasFallback = false;

		if (hasAds(adType)) {
			PopConfig group = adGroups.get(adType);

			try {
				// The slot permission is computed even when no channel is found later; handleShow
				// checks it only after a channel is chosen.
				ret.allowed = group.shouldShow(slotId);
			} catch (Exception e) {
				ret.allowed = true; // 发生异常,忽略错误信息
				DebugLog.logException(e);
			}

			ArrayList<AdDetail> adlist = group.getAdDetails();
			// hasAds already ensured at least one entry, so this is true whenever a group was
			// found.
			ret.hasFallback = adlist.size() > 0;
			ChannelType checkChannel = targetChannel; //目标检查通道

			ArrayList<AdDetail> candidate = new ArrayList<AdDetail>();

			//指定频道已达展示上限时,不再限定频道
			if (targetChannel != ChannelType.Null) { //判断此频道是否能展示(限制展示数量)
				// Only the first entry for the target channel is checked. If it is at its daily
				// cap, the restriction is dropped and any channel may be chosen; otherwise only
				// that channel may be picked.
				for(AdDetail adDetail : adlist){
					if(adDetail.getChannel() != targetChannel){
						continue;
					}
					if(getShowCount(targetChannel, adType) >= adDetail.getPrice()){
						checkChannel = ChannelType.Null;
					}
					// A target channel missing from the list keeps checkChannel set, so no entry
					// can match and the result stays Null.
					break;
				}
			}
			
			// Weighted random choice among entries that have a real channel, are under their cap,
			// and are accepted by canShow.
			if (group.getPopMode() == PopConfig.PopMode.概率) {  //概率事件处理
				int total = 0;
				// 概率在前
				for (AdDetail adDetail : adlist) {
					ChannelType channel = adDetail.getChannel();
					if (channel == ChannelType.Null) {
						continue;
					}
					if (checkChannel != ChannelType.Null && channel != checkChannel) { //必须本频道
						continue;
					}
					if (getShowCount(channel, adType) >= adDetail.getPrice()) { //指定频道已达展示上线
						continue;
					}
					// 是否可以显示
					AdChannel c = ChannelRegistry.managerOf(channel);
					if (!c.canShow(adType)) {
						continue;
					}
					total += adDetail.getWeight();
					candidate.add(adDetail);
				}
				// A total weight of 0 leaves the channel Null even when there are candidates.
				if (candidate.size() > 0 && total > 0) {
					// 计算加权
					Random rand = new Random();
					// For example, with weights 3 and 1 the total is 4. randIdx 0 to 2 picks the
					// first entry, and 3 picks the second.
					int randIdx = rand.nextInt(total);
					int base = 0;
					for (AdDetail adDetail : candidate) { //精准匹配
						base += adDetail.getWeight();
						if (randIdx < base) {
							ret.channel = adDetail.getChannel();
							break;
						}
					}
				}
			} else if (group.getPopMode() == PopConfig.PopMode.顺序) { //顺序显示
				// Same filters as above, but selection is deterministic.
				for (AdDetail adDetail : adlist) {
					ChannelType channel = adDetail.getChannel();
					if (channel == ChannelType.Null) {
						continue;
					}
					//是否是同频道
					if (checkChannel != ChannelType.Null && channel != checkChannel) {
						continue;
					}
					if (getShowCount(channel, adType) >= adDetail.getPrice()) { // 指定通道(或所有)-超过限制
						continue;
					}
					// 是否可以显示
					AdChannel c = ChannelRegistry.managerOf(channel);
					if (!c.canShow(adType)) {
						continue;
					}
					
					candidate.add(adDetail);
				}
				
				// Picks the highest weight, and on a tie the earliest in list order. For example,
				// weights 2, 5, 5 pick the second entry.
				if (candidate.size() > 0) {
					ArrayList<AdDetail> room = new ArrayList<AdDetail>(); //候选广告
					int max = 0;
					for (int i = 0; i < candidate.size(); i++) {
						AdDetail detail = candidate.get(i);
						room.add(detail);
						int w = detail.getWeight();
						max = Math.max(max, w); // 最大权重的选取
					}
					
					for (AdDetail adDetail : room) {
						if (max == adDetail.getWeight()) {
							ret.channel = adDetail.getChannel();
							break;
						}
					}
				}
			} else if (group.getPopMode() == PopConfig.PopMode.切换) {
				//切换：与顺序相似，在展示标记最高的候选中选取权重最高的，展示后降低其标记以轮换
				//权重最高的已达最大展示量，则展示权重第二高的广告(以此类推)
				int lastDisplayFlag = Integer.MIN_VALUE;
				// Rotation driven by each entry's displayFlag, which is stored on the AdDetail
				// objects and persists between calls.
				for (AdDetail adDetail : adlist) {
					ChannelType channel = adDetail.getChannel();
					// sprinkle entries are considered only when no other entry qualifies.
					if (channel == ChannelType.sprinkle) //sprinkle仅在无其它可用广告时使用
						continue;
					if (channel == ChannelType.Null) {
						continue;
					}
					//频道检查
					if (checkChannel != ChannelType.Null && channel != checkChannel) {
						continue;
					}
					//获取展示次数
					if (getShowCount(channel, adType) >= adDetail.getPrice()) {
						continue;
					}
					// 是否可以显示
					AdChannel c = ChannelRegistry.managerOf(channel);
					if (!c.canShow(adType)) {
						continue;
					}
					// Tracks the highest displayFlag among candidates; only entries at that flag
					// take part in the choice.
					lastDisplayFlag = Math.max(lastDisplayFlag, adDetail.displayFlag);
					candidate.add(adDetail);
				}

				if (candidate.size() > 0) {
					ArrayList<AdDetail> room = new ArrayList<AdDetail>();
					int max = Integer.MIN_VALUE;
					for (int i = 0; i < candidate.size(); i++) {
						AdDetail detail = candidate.get(i);
						// Since lastDisplayFlag is the maximum, this keeps exactly the candidates
						// whose flag equals it.
						if (detail.displayFlag >= lastDisplayFlag) {
							room.add(detail);
							int w = detail.getWeight();
							max = Math.max(max, w);
						}
					}

					for (AdDetail adDetail : room) { //优先选取高权重广告
						if (max == adDetail.getWeight()) {
							ret.channel = adDetail.getChannel();
							// Lowering the flag moves the shown entry behind the others. For
							// example, A (weight 5) and B (weight 3), both at flag 0, are shown as
							// A, then B, then A again.
							--adDetail.displayFlag;
							break;
						}
					}
				} else {
					// The loop does not break, so when several sprinkle entries qualify, the last
					// one in the list wins.
					for (AdDetail adDetail : adlist) { //无其它可用广告,使用sprinkle广告
						ChannelType channel = adDetail.getChannel();
						if (channel != ChannelType.sprinkle)
							continue;
						if (channel != ChannelType.Null) {
							//频道检查
							if (checkChannel != ChannelType.Null && channel != checkChannel) {
								continue;
							}
							//获取展示次数
							if (getShowCount(channel, adType) >= adDetail.getPrice()) {
								continue;
							}
							// 是否可以显示
							AdChannel c = ChannelRegistry.managerOf(channel);
							if (!c.canShow(adType)) {
								continue;
							}
							ret.channel = adDetail.getChannel();
						}
					}
				}
			} else if (group.getPopMode() == PopConfig.PopMode.优先) {
				//优先：类型与切换相似，与切换最大区别在于优先显示列表中的第一个，之后与其它广告交替展示
				int lastDisplayFlag = Integer.MIN_VALUE;
				// Priority mode alternates the list's first entry with a choice made by the
				// rotation rules above, driven by priorityState.
				int max = Integer.MIN_VALUE;
				// Always the entry at index 0, whether or not it passes the filters; hasAds
				// guarantees it exists.
				AdDetail first_item = null; //优先级项
				for (int i = 0; i < adlist.size(); i++) {
					AdDetail detail = adlist.get(i);
					ChannelType channel = detail.getChannel();
					if (i == 0) { //首个总是优先广告
						first_item = detail;
					}
					if (channel == ChannelType.sprinkle) //sprinkle仅在无其它可用广告时使用
						continue;
					if (channel == ChannelType.Null) {
						continue;
					}
					//频道检查
					if (checkChannel != ChannelType.Null && channel != checkChannel) {
						continue;
					}
					// 获取展示次数
					if (getShowCount(channel, adType) >= detail.getPrice()) {
						continue;
					}
					// 是否可以显示
					AdChannel c = ChannelRegistry.managerOf(channel);
					if (!c.canShow(adType)) {
						continue;
					}
					lastDisplayFlag = Math.max(lastDisplayFlag, detail.displayFlag);
					candidate.add(detail);
				}
				
				if (candidate.size() > 0) {
					ArrayList<AdDetail> room = new ArrayList<AdDetail>();
					// State 2 means the first entry's channel was chosen last time, so the
					// rotation rules pick among the candidates this time.
					if (this.priorityState != 1) {
						for (int i = 0; i < candidate.size(); i++) {
							AdDetail detail = candidate.get(i);
							if (detail.displayFlag >= lastDisplayFlag) {
								room.add(detail);
								int w = detail.getWeight();
								max = Math.max(max, w);
							}
						}

						for (AdDetail adDetail : room) { //优先选取高权重广告
							if (max == adDetail.getWeight()) {
								ret.channel = adDetail.getChannel();
								--adDetail.displayFlag;
								break;
							}
						}
					} else {
						// If the first entry is filtered out, the rotation rules choose instead,
						// and the state stays at 1 unless the chosen channel equals the first
						// entry's.
						if (!candidate.contains(first_item)){ //优先广告不可用
							for (int i = 0; i < candidate.size(); i++) {
								AdDetail detail = candidate.get(i);
								if (detail.displayFlag >= lastDisplayFlag) {
									room.add(detail);
									int w = detail.getWeight();
									max = Math.max(max, w);
								}
							}

							for (AdDetail adDetail : room) { //优先选取高权重广告
								if (max == adDetail.getWeight()) {
									ret.channel = adDetail.getChannel();
									--adDetail.displayFlag;
									break;
								}
							}
						} else { //优先展示首个广告
							ret.channel = first_item.getChannel();
							// Subtracting 10000 pushes the entry far below the others' flags, so
							// rotation picks it only when it is the sole candidate at the top
							// flag.
							first_item.displayFlag -= 10000; //优先广告展示,下次不能立即展示
						}
					}
				} else { //无其它可用广告,使用sprinkle广告
					// Same sprinkle fallback as in the 切换 mode, including the last-match-wins
					// loop.
					for (AdDetail adDetail : adlist) {
						ChannelType channel = adDetail.getChannel();
						if (channel != ChannelType.sprinkle)
							continue;
						if (channel != ChannelType.Null) {
							//频道检查
							if (checkChannel != ChannelType.Null && channel != checkChannel) {
								continue;
							}
							//获取展示次数
							if ( getShowCount(channel, adType) >= adDetail.getPrice()) {
								continue;
							}
							// 是否可以显示
							AdChannel c = ChannelRegistry.managerOf(channel);
							if (!c.canShow(adType)) {
								continue;
							}
							ret.channel = adDetail.getChannel();
						}
					}
				}
				// Compares channels, not entries, so another entry sharing the first entry's
				// channel also sets state 2. An empty selection sets state 1, unless the first
				// entry's channel is itself Null.
				if (ret.channel == first_item.getChannel()) {
					this.priorityState = 2;
				}else {
					this.priorityState = 1;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * 获取广告频道的展示次数
	 * @param channel 频道
	 * @param adType 广告类型
	 * @return 当天展示次数
	 */
	public int getShowCount(ChannelType channel, PopConfig.AdType adType) {
		// Exceptions are logged and the count is treated as 0.
		int ret = 0;
		try {
			// Keys use the channel's getName and the type's enum name. For example, facebook and
			// Video give facebook_Video.
			String siteUrl = channel.getName();
			//获取日期
			Date dt = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dtVal = sdf.format(dt);
			// The stored date string lets a count from an earlier day be reset, not carried over.
			String dateKey = siteUrl + "_" + adType.name();
			String dateValue = ConfigStore.getString("ad_info_time_" + dateKey, "");
			// The date comes from the device's default time zone via SimpleDateFormat.
			if (dateValue.equals(dtVal)) { //保存的值是当前日期
				ret = ConfigStore.getInt("ad_info_" + dateKey, 0);
			} else { //如果不是当天值,就写入次数为0.因为是新的日期
				// Reading on a new day writes today's date and a count of 0, so this method has
				// storage side effects.
				ConfigStore.putString("ad_info_time_" + dateKey, dtVal);
				ConfigStore.putInt("ad_info_" + dateKey, 0);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return ret;
	}
	
	/**
	 * 记录广告展示次数
	 * @param channel 频道
	 * @param adType 广告类型
	 * @param slotId 广告位置
	 */
	public void recordShow(ChannelType channel, PopConfig.AdType adType, int slotId) {
		// Exceptions are logged and the show is not counted.
		try {
			// Called first so that a day rollover resets the stored date and zero count before the
			// increment.
			int showCount = AdManager.getInstance().getShowCount(channel, adType);
			// The key uses the channel's string form, while getShowCount uses getName.
			String strKey = channel + "_" + adType.name();
			// Increments the per-day channel count that selectAd and canShowVideo compare against
			// getPrice.
			ConfigStore.putInt("ad_info_" + strKey, showCount + 1);
			recordPosition(slotId);
		}catch (Exception e){
			DebugLog.logException(e);
		}
	}

	/**
	 * Returns 0 on an exception, or when this position has no count stored for today's date.
	 */
	public int getPositionCount(int position){
		int ret = 0;
		try {
			//获取日期
			Date dt = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dtVal = sdf.format(dt);
			// The date is part of the key, so each day starts at 0 and earlier days' entries are
			// never read again.
			ret = ConfigStore.getInt("position_"+position+"_"+dtVal,0);
		}catch (Exception ex){
			DebugLog.logException(ex);
		}
		return ret;
	}

	/**
	 * Always returns 0, whatever the stored count.
	 */
	public int recordPosition(int position){
		try {
			int showCount = this.getPositionCount(position);
			//获取日期
			Date dt = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dtVal = sdf.format(dt);
			// Read-then-write with no lock, so callers should keep recording on one thread.
			ConfigStore.putInt("position_" + position+"_"+dtVal, showCount + 1);
		}catch (Exception e){
			DebugLog.logException(e);
		}
		return 0;
	}
	
	/**
	 * Called by handleShow before the channel starts showing, so cooldowns count from the start of
	 * the show.
	 */
	public void onAdPlayed(ChannelType channel, int slotId, String type) {
		DebugLog.logMessageAlt(channel.getName() + " " + type + " 展示于位置 " + slotId);
		long now = System.currentTimeMillis(); // 冷却时间从本次展示开始计算
		// Only the exact string "Video" updates videoStartTime; "Ad", which handleShow also passes
		// for banners, updates adStartTime.
		if ("Video".equals(type)) {
			IxlaLinApi.videoStartTime = now;
		} else {
			IxlaLinApi.adStartTime = now;
			// rewardFallback must already be set by handleShow. This timestamp starts the
			// next_show_time cooldown that canShowVideo and handleShow check.
			if (rewardFallback) {
				IxlaLinApi.rewardAdStartTime = now;
			}
		}
	}

	/**
	 * 视频观看失败
	 * @param type 广告类型
	 * @param slotId
	 */
	public void notifyPlayFailed(PopConfig.AdType type, int slotId) {
		// The slot may be null if nothing was cached under this key; the Handler then skips the
		// onFail callback.
		final AdSlot slot = findCachedAd(type, slotId);

		Message msg = new Message();
		msg.what = 5;
		msg.obj = slot;
		// Posting to the main-looper Handler makes onFail run on the main thread whatever thread
		// reports the failure.
		getHandler().sendMessage(msg);
	}
	/**
	 * 视频播放成功
	 * @param type 广告类型
	 * @param slotId
	 */
	public void notifyPlaySuccess(PopConfig.AdType type, int slotId) {
		// A rerouted video is cached as AD with slot id 100, so its success must be reported with
		// that type and id to be found.
		final AdSlot slot = findCachedAd(type, slotId);
		if (slot != null) {
			// Only enabled AD slots update lastRewardTime; the success message is sent either way.
			if (slot.adType == PopConfig.AdType.AD
					&& slot.enabled) {
				lastRewardTime = System.currentTimeMillis(); //更新冷却时间
			}
		}

		Message msg = new Message();
		msg.what = 6;
		msg.obj = slot;
		getHandler().sendMessage(msg);
	}
	/**
	 * 已有广告在展示
	 * @param slot 信息
	 */
	public void notifyPlaying(AdSlot slot) {
		// Sends message 8 so that onPlaying runs on the main thread.
		Message msg = new Message();
		msg.what = 8;
		msg.obj = slot;
		getHandler().sendMessage(msg);
	}
	
	/**
	 * Created on first use by getHandler.
	 */
	private Handler handler = null;
	/**
	 * Bound to the main looper, so every adSource callback, handleShow run and
	 * ChannelRegistry.loadAds call happens on the main thread.
	 */
	private Handler getHandler() {
		if (this.handler == null) {
			this.handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					final AdSlot slot = (AdSlot)msg.obj;
					switch (msg.what) {
					// Message 1 tells the slot that no ad is available, then loads the config only
					// when nothing has loaded yet and no groups exist.
					case 1: //无广告展示
						if(slot != null && slot.adSource != null){
							slot.adSource.onNoData(slot.adType.value);
						}
						// This is the retry path for a config that failed to parse or lacked
						// "status", since configLoaded is still false in those cases.
						if(!configLoaded && !hasAds(PopConfig.AdType.Null)){
							AdSdk.loadConfig();
						}
						break;
					case 2:
						handleShow(slot);
						break;
					// Sent by fetchConfig after it adds groups, so channels load their ads on the
					// main thread.
					case 4:
						ChannelRegistry.loadAds();
						break;
					case 5: //视频播放失败
						if(slot != null && slot.adSource != null){
							DebugLog.logMessageExtra("播放失败");
							slot.adSource.onFail(slot.adType.value);
						}
						break;
					case 6: //视频播放完毕
						if(slot != null && slot.adSource != null){
							DebugLog.logMessageExtra("播放成功");
							slot.adSource.onSuccess(slot.adType.value);
						}
						break;
					case 8: //已有广告在展示
						if(slot != null && slot.adSource != null){
							slot.adSource.onPlaying(slot.adType.value);
						}
						break;
					// Sent by handleShow when the group had entries but none could be used; unlike
					// message 1, it calls onFail and never reloads the config.
					case 9: //有广告配置但无可用频道
						if(slot != null && slot.adSource != null){
							slot.adSource.onFail(slot.adType.value);
						}
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
		return this.handler;
	}

	/**
	 * A value of 0 excludes that channel from the AD-group fallback scans in canShowVideo and
	 * handleShow; by default facebook is excluded and admob is allowed.
	 */
	public int facebookEnabled = 0,admobEnabled = 1; // facebook/admob 全量广告开关
	/**
	 * Set by handleShow when a video slot is rerouted to an AD-group interstitial; onAdPlayed
	 * reads it to start the reward cooldown.
	 */
	public boolean rewardFallback = false; //视频位改用全量广告展示时为true

	/**
	 * State 1, the initial value, lets priority mode show the list's first entry when it
	 * qualifies; selectAd updates the state after each priority-mode choice.
	 */
	private int priorityState = 1; // 优先模式状态, 2 表示上次展示了首个广告
}
