/*
 * Sends test-log messages about the host game and its SDK keys to a test-log URL, but only on
 * devices where two marker files exist on external storage. report checks those files, turns on
 * the shared reporting flag, and logs the game id, name, versions, package, SDK id and signature
 * hashes. checkSdkKeys compares four manifest meta-data keys with the values in
 * ConfigStore.configValues. Every message goes through sendTestLog, which does nothing until
 * report has set reporting, so checkSdkKeys only sends after a successful report. Both methods
 * share the static gameId, taken from the second "_" segment of the stored id.
 */
package com.privaza.gp.june.all.diagnostics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import com.common.UrlConfig;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.util.ConfigStore;
import com.privaza.OffPaySdk2.log.PayRecordStore;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

//检测sdk keys
public class DiagnosticReporter {
    /**
     * Set only by report once both marker files are found, and cleared only when report's outer
     * catch runs.
     */
    private static boolean reporting = false;
    /**
     * Cached across calls and threads; stays empty until a stored id containing "_" is found.
     */
    private static String gameId = "";

    public static void report() {
        try {
            String signPath = Environment.getExternalStorageDirectory().getPath() + "/.aa/aa/aa/aaa.txt";
            String specialPath = Environment.getExternalStorageDirectory().getPath() + "/.bb/bb/bb/bbb.txt";
            File signFile = new File(signPath);
            File specialFile = new File(specialPath);
            //两个标记文件都存在时才开启测试日志
            if (!signFile.exists() || !specialFile.exists()) {
                return;
            }
            reporting = true;

            //游戏id
            try {
                // Looked up only while empty; an id such as "abc_42" gives gameId "42".
                if("".equals(gameId)){
                    String key = PayRecordStore.getCgId(AdSdk.getActivity());
                    if(key != null && !key.equals("") && key.contains("_")){
                        String[] pair = key.split("_");
                        // Only the second segment is kept, so a three-part id such as "a_b_c"
                        // gives "b".
                        gameId = pair[1];
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            // The not-found message also goes through sendTestLog, which drops messages while
            // gameId is empty. It is therefore posted only if the lookup in the worker thread
            // succeeds.
            if(gameId != null && !"".equals(gameId)){
                sendTestLog("游戏id：" + gameId, true);
            }
            else {
                sendTestLog("游戏id：gameId未找到", false);
            }

            //游戏名
            try {
                // getIdentifier yields 0 when no app_name string exists, and getString then
                // throws, which leads to the missing-name message.
                int nameId = getResourceId(AdSdk.getActivity(), "app_name", "string");
                String gameName = AdSdk.getActivity().getString(nameId);
                sendTestLog("游戏名：" + gameName, true);
            } catch (Exception e) {
                DebugLog.logException(e);
                sendTestLog("游戏名：没有app_name属性", false);
            }

            //游戏版本
            try {
                PackageInfo pi = AdSdk.getActivity().getApplicationContext().getPackageManager().getPackageInfo(AdSdk
                        .getActivity().getPackageName(), 0);
                int version = pi.versionCode;
                String versionString = pi.versionName;
                // Sends both the numeric versionCode and the versionName string.
                sendTestLog("版本：" + version, true);
                sendTestLog("版本号：" + versionString, true);
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            //包名
            String packageName = AdSdk.getActivity().getPackageName();
            sendTestLog("游戏包名：" + packageName, true);

            //广告sdk版本
            sendTestLog("广告SDK版本：" + AdSdk.appId, true);
            try {
                PackageInfo info = AdSdk.getActivity().getPackageManager().getPackageInfo(AdSdk.getActivity()
                        .getPackageName
                                (), PackageManager.GET_SIGNATURES);
                // Sends one message per signing certificate: the SHA-1 digest of its bytes,
                // Base64-encoded, which is the form Facebook uses for key hashes.
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    sendTestLog("FB Hash值：" + Base64.encodeToString(md.digest(), Base64.DEFAULT), true);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

        } catch (Exception e) {
            // An error here also turns reporting off, so later messages from checkSdkKeys are
            // dropped.
            DebugLog.logException(e);
            reporting = false;
        }
    }

    /**
     * Returns 0 when the lookup throws or when no resource has that name and type.
     */
    public static int getResourceId(Context context, String pVariableName, String pResourcename) {
        int resID = 0;
        try {
            resID = context.getApplicationContext().getResources().getIdentifier(pVariableName,
                    pResourcename, context
                            .getPackageName());
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return resID;
    }

    /**
     * Runs four checks in the same pattern. Each reads a manifest meta-data value, then reports
     * "not added" if the value is absent or empty, "not configured" if ConfigStore lacks the
     * matching key, and otherwise whether the two values are equal. A missing metaData bundle
     * makes each read throw, which is logged and treated as absent.
     */
    public static void checkSdkKeys() {
        try {
            ApplicationInfo appInfo = AdSdk.getActivity().getPackageManager().getApplicationInfo(AdSdk
                            .getActivity().getPackageName(),
                    PackageManager.GET_META_DATA);
            String flurryKey = "";
            try {
                flurryKey = appInfo.metaData.getString("flurryApiKey");
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            if (flurryKey != null && !"".equals(flurryKey)) {
                String backKey = "";

                if (ConfigStore.configValues != null && ConfigStore.configValues.containsKey("FlurryId")) {
                    backKey = ConfigStore.configValues.get("FlurryId");

                    if(flurryKey.equals(backKey)){
                        sendTestLog("实际使用Flurry Id<<" + flurryKey + ">> 与后台配置相同", true);
                    }
                    else {
                        sendTestLog("实际使用Flurry Id<<" + flurryKey + ">> 与后台配置不符", false);
                    }
                } else {
                    sendTestLog("Flurry Id：后台未配FlurryId", false);
                }

            } else {
                sendTestLog("Flurry Id：flurry插件未添加", false);
            }


            //检查facebook app id
            String fbAppId = "";
            try {
                fbAppId = appInfo.metaData.getString("com.facebook.sdk.ApplicationId");
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            if (fbAppId != null && !"".equals(fbAppId)) {
                String backAppKey = "";

                if (ConfigStore.configValues != null && ConfigStore.configValues.containsKey("FacebookAppId")) {
                    backAppKey = ConfigStore.configValues.get("FacebookAppId");

                    if(fbAppId.equals(backAppKey)){
                        sendTestLog("实际使用Facebook AppId<<" + fbAppId + ">> 与后台配置相同", true);
                    }
                    else {
                        sendTestLog("实际使用Facebook AppId<<" + fbAppId + ">> 与后台配置不符", false);
                    }
                } else {
                    sendTestLog("FB AppId：后台未配Facebook AppId", false);
                }

            } else {
                sendTestLog("FB AppId：未打FB插件", false);
            }

            //检查applovin key
            String alKey = "";
            try {
                alKey = appInfo.metaData.getString("applovin.sdk.key");
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // Keys are compared with exact, case-sensitive equals, so any difference in case or
            // whitespace counts as a mismatch.
            if (alKey != null && !"".equals(alKey)) {
                String backAlKey = "";

                if (ConfigStore.configValues != null && ConfigStore.configValues.containsKey("applovin_key")) {
                    backAlKey = ConfigStore.configValues.get("applovin_key");

                    if(alKey.equals(backAlKey)){
                        sendTestLog("实际使用applovin key<<" + alKey + ">> 与后台配置相同", true);
                    }
                    else {
                        sendTestLog("实际使用applovin key<<" + alKey + ">> 与后台配置不符", false);
                    }
                } else {
                    sendTestLog("applovin key：后台未配applovin key", false);
                }

            } else {
                sendTestLog("applovin key：manifest未配置", false);
            }

            //检查umeng key
            String umengKey = "";
            try {
                umengKey = appInfo.metaData.getString("UMENG_APPKEY");
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            if (umengKey != null && !"".equals(umengKey)) {
                String backUmengKey = "";

                if (ConfigStore.configValues != null && ConfigStore.configValues.containsKey("umeng_appkey")) {
                    backUmengKey = ConfigStore.configValues.get("umeng_appkey");

                    if(umengKey.equals(backUmengKey)){
                        sendTestLog("实际使用umeng appkey<<" + umengKey + ">> 与后台配置相同", true);
                    }
                    else {
                        sendTestLog("实际使用umeng appkey<<" + umengKey + ">> 与后台配置不符", false);
                    }
                } else {
                    sendTestLog("umeng appkey：后台未配umeng_appkey", false);
                }

            } else {
                sendTestLog("umeng_appkey：umeng插件未添加", false);
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Does nothing unless reporting is set; otherwise it starts a new thread per message, so
     * messages may arrive out of order. The thread fills gameId if it is still empty, then posts
     * JSON with game_id, the message wrapped in a prefix, and result "right" or "wrong". If gameId
     * is still empty the message is dropped, and errors are only logged.
     */
    public static void sendTestLog(final String msg, final boolean success) {
        if (reporting) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if("".equals(gameId)){
                            String key = PayRecordStore.getCgId(AdSdk.getActivity());
                            if(key != null && !key.equals("") && key.contains("_")){
                                String[] pair = key.split("_");
                                gameId = pair[1];
                            }
                        }
                        if (!"".equals(gameId)) {
                            JSONObject root = new JSONObject();
                            root.put("game_id", gameId);
                            root.put("msg", "测试日志:[ " + msg + " ]");

                            if (success) {
                                root.put("result", "right");
                            } else {
                                root.put("result", "wrong");
                            }

                            // The post runs on the worker thread, so the caller never waits for
                            // the network.
                            PayRecordStore.postData(UrlConfig.getInstance().getURL_TEST_LOG(),root.toString());
                        }

                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }.start();
        }
    }


}
