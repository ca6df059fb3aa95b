/*
 * Parses one popup placement config from JSON and answers whether a position should show an ad.
 * parse fills the id, pop mode, slot type and price, and writes two show flags into the AdManager
 * singleton when ad type is 2. It then splits the channel ids, reads per-position show rates into
 * positionRates, and builds AdDetail entries that are also registered in ChannelRegistry by slot
 * type. shouldShow draws against positionRates, so it returns false for every id until parse has
 * stored a rate for it.
 */
package com.privaza.gp.june.all.adconfig;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopConfig {

    /**广告位id*/
    private int id;
    /**广告弹出展示模式*/
    private PopMode popMode;
    /**广告位类型*/
    private AdType adSlotType;
    /**渠道广告权重*/
    private float price;
    /*存放全部广告渠道信息*/
    private ArrayList<AdDetail> adDetails;

    /**
     * Maps a position id to a show rate out of 1000; filled by parse and read by shouldShow.
     */
    private HashMap<Integer, Integer> positionRates = new HashMap<Integer, Integer>();

    public void setId(int id){
        this.id = id;
    }

    public PopMode getPopMode() {
        return popMode;
    }

    /**
     * Codes 1 to 4 map to the four modes in declaration order; any other code leaves popMode as it
     * was, which is null on a new object.
     */
    private void setPopMode(int popType) {
        if(popType == 1){
            this.popMode = PopMode.概率;
        }
        else if(popType == 2){
            this.popMode = PopMode.顺序;
        }
        else if(popType == 3){
            this.popMode = PopMode.切换;
        }
        else if(popType == 4){
            this.popMode = PopMode.优先;
        }
    }

    public AdType getAdType() {
        return adSlotType;
    }

    public void setAdType(int adType) {
        this.adSlotType = AdType.parse(adType);
    }



    private ArrayList<String> channelIds = null;
    private boolean displayEnabled = true;
    /**
     * Copies the given ids into a new list, so later changes to the caller's list are not seen
     * here.
     */
    public void setChannelIds(ArrayList<String> channelIds) {
        this.channelIds = new ArrayList<String>();
        this.channelIds.addAll(channelIds);
    }

    /**
     * Any positive value enables display; 0 or a negative value disables it.
     */
    public void setDisplayEnabled(int display){
        displayEnabled = display > 0 ;
    }

    public ArrayList<AdDetail> getAdDetails() {
        return adDetails;
    }

    public void setAdDetails(ArrayList<AdDetail> adDetails) {
        this.adDetails = adDetails;
    }


    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * 解析后台配置,弹出配置数据
     * @param popData PopConfig.data的json数据
     */
    public void parse(JSONObject popData) {
        try {
            this.setId(JsonUtil.getIntParsed(popData, "id",0));
            this.setPopMode(JsonUtil.getIntParsed(popData, "pop_type", 0));
            this.setAdType(JsonUtil.getIntParsed(popData, "ad_type", 0));
            this.setPrice(JsonUtil.getFloat(popData, "ad_price", 0));

            // The raw number is compared here, not the parsed AdType, so this branch runs when
            // ad_type is 2, which AdType.parse maps to Video. The flags receive the raw integers
            // from the JSON.
            if(JsonUtil.getIntParsed(popData, "ad_type",0) == 2){//ad_type为2时，读取facebook和admob的显示开关
                if(popData.has("fb_is_show")){
                    AdManager.getInstance().facebookEnabled = popData.getInt("fb_is_show");
                }

                if(popData.has("admob_is_show")){
                    AdManager.getInstance().admobEnabled = popData.getInt("admob_is_show");
                }
            }

            if (popData.has("channel_id")) {
                String channelIdsStr = popData.getString("channel_id");
                if (!"".equals(channelIdsStr)) {
                    // Ids are separated by "|", so "a|b" gives two ids; an empty string leaves
                    // channelIds untouched.
                    String[] cids = channelIdsStr.split("\\|");
                    if (cids != null && cids.length != 0) {
                        ArrayList<String> channelIds = new ArrayList<String>();
                        for(int i=0; i<cids.length; i++){
                            channelIds.add(cids[i]);
                        }
                        this.setChannelIds(channelIds);
                    }
                }
            }

            this.setDisplayEnabled(JsonUtil.getIntParsed(popData, "display",1));

            try {
                // Entries look like "id_rate", e.g. "5_300" stores rate 300 for position 5.
                // Entries without "_" or with non-numeric parts are skipped, and a later entry for
                // the same id overwrites the earlier one. This block has its own catch, so a bad
                // array does not stop the ad_detail parsing below.
                if (popData.has("position_detail")) {
                    JSONArray rateArr = popData.getJSONArray("position_detail");
                    if (rateArr != null && rateArr.length() != 0) {
                        for (int i = 0; i < rateArr.length(); i++) {
                            String item = rateArr.get(i).toString();
                            if(!"".equals(item)) {
                                String[] pair = item.split("_");
                                if(pair != null && pair.length > 1) {
                                    int id = 0;
                                    int rate = 0;
                                    try {
                                        id = Integer.parseInt(pair[0]);
                                        rate = Integer.parseInt(pair[1]);
                                    }catch (Exception e){
                                        DebugLog.logException(e);
                                        continue;
                                    }

                                    positionRates.put(id, rate);
                                }
                            }
                        }



                    }
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }



            // Each entry is "channel_weight_price" with at least three parts, e.g. "x_10_200"
            // gives weight 10 and price 200; entries with fewer parts are skipped.
            if (popData.has("ad_detail")) {
                JSONArray adDetailJsonArray = popData.getJSONArray("ad_detail");

                if (adDetailJsonArray != null) {
                    if(adDetailJsonArray.length()>0){
                        ArrayList<AdDetail> ads = new ArrayList<AdDetail>();
                        for (int i = 0; i < adDetailJsonArray.length(); i++) {
                            String adDetail = adDetailJsonArray.getString(i);
                            if (!adDetail.contains("_")) {
                                continue;
                            }
                            AdDetail detail = new AdDetail();
                            String[] ps = adDetail.split("_");
                            if (ps.length < 3) {
                                continue;
                            }
                            // The detail is added to the list before its numbers are parsed. A
                            // non-numeric weight or price throws to the outer catch, so
                            // setAdDetails is not reached and this call stores no details.
                            ads.add(detail);
                            detail.setChannel(ps[0]);
                            detail.setWeight(Integer.parseInt(ps[1]));
                            detail.setPrice(Integer.parseInt(ps[2]));
                            // Only Video, AD and Banner slots register their channels; a Null slot
                            // type registers none.
                            if (this.getAdType() == AdType.Video) {
                                ChannelRegistry.addChannel(AdType.Video,detail.getChannel());
                            }
                            else if (this.getAdType() == AdType.AD) {
                                ChannelRegistry.addChannel(AdType.AD,detail.getChannel());
                            }
                            else if (this.getAdType() == AdType.Banner) {
                                ChannelRegistry.addChannel(AdType.Banner,detail.getChannel());
                            }
                        }
                        this.setAdDetails(ads);
                    }
                }

            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public boolean shouldShow(int id) {
        boolean should = false;
        if(positionRates.containsKey(id) )
        {
            // Draws 0 to 999, so a rate of 300 shows about 30% of the time, a rate of 1000 or more
            // always shows, and 0 or less never does.
            should = positionRates.get(id) > new Random().nextInt(1000);
        }
        return should;
    }

    /*弹出方式*/
    public enum PopMode {
        概率,
        顺序,
        切换,
        优先
    }

    /*广告位类型*/
    public enum AdType{
        Null(-1),
        /**插屏*/
        AD(0),
        /**视频*/
        Video(1),
        /**banner*/
        Banner(2);

        public int value = 0;
        AdType(int v)
        {
            value = v;
        }

        /**
         * Maps 1 to AD, 2 to Video, 3 to Banner and anything else to Null, so ad_type 2 in the
         * config means Video.
         */
        public static AdType parse(int v)
        {
            return v == 1 ? AD : (v == 2 ? Video : (v == 3 ? Banner : Null));
        }
    }

}
