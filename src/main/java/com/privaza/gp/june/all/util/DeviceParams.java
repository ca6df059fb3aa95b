/*
 * Builds the device and channel description sent with requests, in three forms: a query string
 * with screen orientation and package list, a shorter query string, and a JSON string made from a
 * caller's object. Each form reads a channel string of the form "channelId_gameId" from
 * PayRecordStore, plus the SIM operator code, ANDROID_ID, OS release and device model, then
 * removes all whitespace from the result. A missing or malformed channel string yields an empty
 * string, and exceptions are caught and printed.
 */
package com.privaza.gp.june.all.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.privaza.gp.june.all.AdSdk;
import com.privaza.OffPaySdk2.log.PayRecordStore;

public class DeviceParams {


    public static String buildInfoString(Context context, boolean isLand, String packages) {
        String info = "";

        try {
            String channelString = PayRecordStore.getCgId(context);
            // Needs at least one underscore: "12_34" gives channel_id "12" and gameId "34", and
            // extra parts are ignored. "12_" splits into one element, so index 1 throws and the
            // caught exception leaves "".
            if (channelString == null||channelString.equals("")||!channelString.contains("_")) {
                return "";
            }
            String channel_id = channelString.split("_")[0];
            String gameId = channelString.split("_")[1];
            //获取手机信息
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //运营商
            String mnc = tm.getSimOperator();
            // A null operator becomes empty, so "mnc=" is sent with no value instead of "null".
            if(mnc==null||"".equals(mnc)){
                mnc = "";
            }
            //android_id
            String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

            //拼接参数
            //游戏参数
            info = "gameId=" + gameId;
            //渠道参数
            info = info + "&channel_id=" + channel_id;
            //当前版本号
            info = info + "&adversion=" + AdSdk.appId;
            // Landscape is sent as screen=0 and portrait as screen=1.
            if(isLand){
                info = info + "&screen=0";
            }else {
                info = info + "&screen=1";
            }
            // The package list is inserted as given, without URL encoding.
            info = info + "&package_list=" + packages;

            //应用包名
            info = info + "&packageName=" + context.getPackageName();
            //手机系统版本号
            info = info + "&android_version=" + android.os.Build.VERSION.RELEASE;
            //运营商
            info = info + "&mnc=" + mnc;
            //android_id
            info = info + "&android_id=" + android_id;

            info = info + "&device=" + android.os.Build.MODEL;
            // Every whitespace character is removed, including spaces inside values: a model "AB
            // 12" becomes "AB12". The empty matches of \s* replace nothing.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(info);
            info = m.replaceAll("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Same fields as buildInfoString without screen and package_list, with device placed before
     * mnc.
     */
    public static String buildInfoQuery(Context context) {
        String info = "";

        try {
            String channelString = PayRecordStore.getCgId(context);
            if (channelString == null||channelString.equals("")||!channelString.contains("_")) {
                return "";
            }
            String channel_id = channelString.split("_")[0];
            String gameId = channelString.split("_")[1];
            //获取手机信息
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //运营商
            String mnc = tm.getSimOperator();
            if(mnc==null||"".equals(mnc)){
                mnc = "";
            }
            //android_id
            String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

            //拼接参数
            //游戏参数
            info = "gameId=" + gameId;
            //渠道参数
            info = info + "&channel_id=" + channel_id;
            //当前版本号
            info = info + "&adversion=" + AdSdk.appId;

            //应用包名
            info = info + "&packageName=" + context.getPackageName();
            //手机系统版本号
            info = info + "&android_version=" + android.os.Build.VERSION.RELEASE;
            info = info + "&device=" + android.os.Build.MODEL;
            //运营商
            info = info + "&mnc=" + mnc;
            //android_id
            info = info + "&android_id=" + android_id;

            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(info);
            info = m.replaceAll("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Writes its fields into the caller's params, replacing any same-named keys, and serializes
     * it; unlike the query forms it has no packageName.
     */
    public static String buildInfoJson(JSONObject params, Context context) {
        String info = "";

        try {
            String channelString = PayRecordStore.getCgId(context);
            if (channelString == null||channelString.equals("")||!channelString.contains("_")) {
                return "";
            }
            String channel_id = channelString.split("_")[0];
            String gameId = channelString.split("_")[1];
            //获取手机信息
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //运营商
            String mnc = tm.getSimOperator();
            if(mnc == null || "".equals(mnc)){
                mnc = "";
            }
            //android_id
            String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

            //拼接参数
            params.put("gameId", gameId);
            params.put("channel_id", channel_id);
            // The key adversion carries AdSdk.appId, as in the query forms.
            params.put("adversion", AdSdk.appId);
            params.put("android_version", android.os.Build.VERSION.RELEASE);
            params.put("device", android.os.Build.MODEL);
            params.put("mnc", mnc);
            params.put("android_id", android_id);
            info = params.toString();
            // Whitespace inside JSON string values is stripped too, including any in values the
            // caller put in params.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(info);
            info = m.replaceAll("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
