package com.privaza.gp.june.all.login;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.common.UrlConfig;
import com.privaza.gp.june.DebugLog;
import com.privaza.OffPaySdk2.log.PayRecordStore;
import com.privaza.gp.june.all.util.HttpUtil;

import java.io.File;

public class LoginService {

    private static LoginService instance = null;

    private LoginService() {

    }

    public static LoginService getInstance() {
        if (instance == null) {
            instance = new LoginService();

        }
        return instance;
    }

    /**
     * Runs on a background thread and tries the primary URL, then the fallback URL. Each loop
     * stops at its 6th failure and sleeps 60 s after each of the first 5, so at most about 5
     * minutes of sleep per URL.
     */
    public void startLogin(final Context context) {


        new Thread() {
            public void run() {
                int retryCount = 0;
                // Only the primary loop sets this. The fallback loop's result is not recorded.
                boolean success = false;
                while (true) {
                    try {
                        String url = UrlConfig.getInstance().getURL_USER_LOGIN(); //正规网址
                        String channelStr = PayRecordStore.getCgId(context); //判断标识
                        // The value must contain "_". "a_b_c" gives channel a and game b, and the
                        // rest is dropped. "a_" splits to one element, so index 1 throws, the
                        // outer catch takes it, and it counts as a retry.
                        if (channelStr != null && !channelStr.equals("") && channelStr.contains("_")) { //必须要有channelid
                            String channelId = channelStr.split("_")[0];
                            String gameId = channelStr.split("_")[1];
                            url = url + "?gameId=" + gameId + "&channel_id=" + channelId;
                        }
                        String simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                        // Null becomes empty, so the URL still carries "mnc=".
                        if (simOperator == null || "".equals(simOperator)) {
                            simOperator = "";
                        }
                        // Uses "&" only when the channel parameters already opened the query
                        // string.
                        url = url + (url.contains("?") ? "&" : "?") + "mnc=" + simOperator;
                        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Not URL-encoded; a null id is appended as the text "null".
                        url = url + "&android_id=" + android_id;

                        // Kept in its own try so a storage error does not count as a failed
                        // attempt.
                        try {
                            String sp = Environment.getExternalStorageDirectory()
                                    .getPath() + "/" + ".aa" + "/aa/aa/aaa.txt";
                            File debug = new File(sp);
                            if (debug.exists()) {
                                url = url + "&shua=1"; //刷渠道
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any non-empty body counts as success; its content is not checked.
                        String res =  HttpUtil.get(url);
                        if (res != null && !"".equals(res)) {
                           success = true; //连接值加载不产生异常
                            DebugLog.logMessageExtra(res);//打印结果
                            break;
                        } else {
                            success = false;
                            retryCount++;
                            if (retryCount > 5) { //尝试连接6次
                                break;
                            }
                            Thread.sleep(60000L);
                        }
                    } catch (Exception e) {
                        retryCount++;
                        if (retryCount > 5) {
                            break; //尝试连接6次后退出
                        }
                        // An interrupted sleep is only logged and the loop goes on.
                        try {
                            Thread.sleep(60000L);
                        } catch (Exception e1) {
                            DebugLog.logException(e1);
                        }
                        DebugLog.logException(e);
                    }
                }
                // 正规网址失败后改用备用网址
                if (!success) {
                    // The fallback URL gets its own 6 attempts.
                    retryCount = 0;
                    while (true) {
                        try {
                            String url = UrlConfig.getInstance().getURL_USER_LOGIN_TMP();
                            String channelStr = PayRecordStore.getCgId(context);
                            if (channelStr != null && !channelStr.equals("") && channelStr.contains("_")) {
                                String channelId = channelStr.split("_")[0];
                                String gameId = channelStr.split("_")[1];
                                url = url + "?gameId=" + gameId + "&channel_id=" + channelId;


                            }

                            String simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                            if (simOperator == null || "".equals(simOperator)) {
                                simOperator = "";
                            }
                            url = url + (url.contains("?") ? "&" : "?") + "mnc=" + simOperator;
                            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            url = url + "&android_id=" + android_id;

                            try {

                                String sp = Environment.getExternalStorageDirectory()
                                        .getPath() + "/" + ".aa" + "/aa/aa/aaa.txt";
                                File debug = new File(sp);
                                if (debug.exists()) {
                                    url = url + "&shua=1";//刷渠道
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String res =  HttpUtil.get(url);
                            if (res != null && !"".equals(res)) {
                                DebugLog.logMessageExtra(res);
                                break;
                            } else {
                                retryCount++;
                                if (retryCount > 5) {
                                    break;
                                }
                                Thread.sleep(60000L);
                            }
                        } catch (Exception e) {
                            retryCount++;
                            if (retryCount > 5) {
                                break;
                            }
                            try {
                                Thread.sleep(60000L);
                            } catch (Exception e1) {
                                DebugLog.logException(e1);
                            }
                            DebugLog.logException(e);
                        }
                    }
                }

            }
        }.start();
    }

}
