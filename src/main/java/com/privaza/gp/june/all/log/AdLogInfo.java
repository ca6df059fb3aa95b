package com.privaza.gp.june.all.log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 每次游戏发送的广告日志
 *
 */

    public class AdLogInfo {


    /**
     * Every field is optional. toJson() leaves out empty or null strings and times that are 0 or
     * less.
     */
    private int sendType;
    private String adCompany;
    private String adType;
    private  String adPosition;
    private String gameStart; //开启游戏的次数
    private long startTimeStamp; //本广告的时间

    /**
     * 0 means unset, so a real time of 0 or a negative value is never sent.
     */
    private long initStartTime =0; //init开始的时间
    private long initEndTime = 0; //init结束的时间
    private long presentTime = 0;  //返回的时间

    /**
     * Static, so these maps are shared by every AdLogInfo and live as long as the process.
     */
    public static HashMap<String, Long> longParams = new HashMap<String, Long>();
    public static HashMap<String, String> stringParams = new HashMap<String, String>();

    /**
     * 返回的时间
     *
     * @param presentTime
     */
    public void setPresentTime(long presentTime) {

        this.presentTime = presentTime;
    }

    /**
     * init结束的时间
     *
     * @param initEndTime
     */
    public void setInitEndTime(long initEndTime) {

        this.initEndTime = initEndTime;
    }

    /**
     * init开始的时间
     *
     * @param initStartTime
     */
    public void setInitStartTime(long initStartTime) {

        this.initStartTime = initStartTime;
    }
    /**
     * 发送类型
     *
     * @param sendType
     */
    public void setSendType(int sendType) {

        this.sendType = sendType;
    }

    /**
     * 广告供应商
     *
     * @param adCompany
     */
    public void setAdCompany(String adCompany) {

        this.adCompany = adCompany;
    }

    /**
     * 广告类型
     */
    public void setAdType(String adType) {

        this.adType = adType;
    }
    /**
     * 广告位置
     */
    public void setAdPosition(String adPosition) {

        this.adPosition = adPosition;
    }

    /**
     * 开始次数
     */
    public void setGameStart(String gameStart) {

        this.gameStart = gameStart;
    }
    /**
     * 开始的时间戳
     */
    public void setStartTimeStamp(long startTimeStamp) {

        this.startTimeStamp = startTimeStamp;
    }


    /**
     * send_type is always written, even when 0. For example, sendType 2, adCompany "" and
     * startTimeStamp 0 give {"send_type":2}.
     */
    public JSONObject toJson(){
        JSONObject o = null;
        try {
            o = new JSONObject();
            o.put("send_type", sendType);
            if(adCompany != null && !"".equals(adCompany)) {
                o.put("ad_company", adCompany);
            }
            if(adType != null && !"".equals(adType)) {
                o.put("ad_type", adType);
            }
            if(adPosition != null && !"".equals(adPosition)) {
                o.put("ad_position", adPosition);
            }
            if(gameStart != null && !"".equals(gameStart)) {
                o.put("game_start", gameStart);
            }
            if(startTimeStamp > 0) {
                o.put("ad_startTimeStamp", startTimeStamp);
            }
            if(initStartTime > 0) {
                o.put("ad_initStartTime", initStartTime);
            }
            if(initEndTime > 0) {
                o.put("ad_initEndTime", initEndTime);
            }
            if(presentTime > 0) {
                o.put("ad_presentTime", presentTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Returns null rather than a partly filled object, so callers must expect null.
            o=null;
        }
        return o;
    }
}
