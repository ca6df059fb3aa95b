/*
 * Reads ad settings from a properties asset bundled with the app and keeps a small key-value store
 * in shared preferences. loadConfig parses the asset lazily into group 1 of configGroups;
 * getConfig then looks in configValues first, then in the chosen group, then in any group, and
 * finally uses the caller's default. The preference helpers share one SharedPreferences instance,
 * opened lazily, and commit each write synchronously. Both parts need AdSdk.getActivity() to
 * return an activity.
 */
package com.privaza.gp.june.all.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.ixlalin.IxlaLinApi;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class ConfigStore {

    public static boolean adShowing = false;

    /**
     * Chooses the group getConfig reads first; it is used only when positive and present,
     * otherwise group 1 is read.
     */
    public static int configGroup = -1;

    /**
     * Groups keyed by number; loadConfig fills only key 1.
     */
    private static HashMap<Integer, HashMap<String, String>> configGroups = new HashMap<Integer, HashMap<String, String>>();

    /**
     * Entries here take precedence over every group and are returned trimmed.
     */
    public static HashMap<String, String> configValues = new HashMap<String, String>();

    /**
     * Example: with key "k" absent from configValues and configGroup -1, group 1 is read; if it
     * maps "k" to "", every group is scanned, and if still "", def is returned. An empty value
     * counts as missing.
     */
    public static String getConfig(String key, String def) {
        String value = def;
        try {
            // With false this parses the asset only while no group is loaded, so after the first
            // success it does no I/O.
            loadConfig(false);
            if (configValues == null || !configValues.containsKey(key)) {
                int idx = 1;
                if (configGroup > 0 && configGroups.containsKey(configGroup)) {
                    idx = configGroup;
                }
                if (!configGroups.containsKey(idx)) { // 找不到组
                    idx = 1;
                }
                HashMap<String, String> groupItem = configGroups.get(idx);
                String str = "";
                if (groupItem != null && groupItem.containsKey(key)) { // 存在
                    str = groupItem.get(key);
                }
                DebugLog.logMessageExtra(key + " 从 " + idx + " 获取到值为：" + str);
                if ("".equals(str)) {
                    int tmpIndex = -1;
                    // HashMap order, so with several groups the first match does not follow group
                    // number; tmpIndex only records the last group visited, for the log.
                    for (Integer index : configGroups.keySet()) {
                        tmpIndex = index;
                        HashMap<String, String> itemMap = configGroups.get(index);
                        if (itemMap != null && itemMap.containsKey(key)) {
                            str = itemMap.get(key);
                            break;
                        }
                    }
                    DebugLog.logMessageExtra(key + " 从 " + tmpIndex
                            + " 从新获取到值为：" + str);
                }
                if ("".equals(str)) {
                    str = def;
                }
                DebugLog.logMessageExtra(key + " 最终为 " + str);
                return str;
            }
            // A null value stored in configValues makes trim throw; the catch then returns def.
            return configValues.get(key).trim();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // Reached only after an exception.
        return value;
    }

    public static void loadConfig(boolean reload) {
        // reload=true empties the groups so that the size check below parses the asset again.
        if (reload && configGroups != null) {
            configGroups.clear();
        }
        if (configGroups == null || configGroups.size() <= 0) {
            InputStream assets;
            try {
                // If the asset is missing, open throws; the catch logs it, shows an alert, and
                // leaves the groups empty.
                assets = AdSdk.getActivity().getAssets().open("ad_config_xiajia");
                Properties p = new Properties();
                // Properties.load(InputStream) reads key=value lines as ISO 8859-1.
                p.load(assets);
                assets.close();
                Enumeration<?> ita = p.propertyNames();
                if (ita != null && ita.hasMoreElements()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    String it;
                    while (ita.hasMoreElements()) {
                        try {
                            it = ita.nextElement().toString();
                            String val = p.getProperty(it, "");
                            map.put(it.trim(), val.trim());
                            DebugLog.logMessageExtra("cha.chg:" + it + " = "
                                    + val);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                    // A file with no properties stores no group, so later calls parse it again.
                    configGroups.put(1, map);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
                IxlaLinApi.showAlertDialog("ad_config_xiajia 文件不存在，请检查");
            }
        }
    }

    private static SharedPreferences prefs = null;

    /**
     * Cached after the first call; the first call needs a non-null AdSdk activity.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = AdSdk.getActivity().getSharedPreferences(
                    "ad_info_file", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void putInt(String key, int value) {
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor et = prefs.edit();
            et.putInt(key, value);
            // commit writes synchronously and blocks the calling thread until the write finishes.
            et.commit();
        }
    }


    public static int getInt(String key, int def) {
        prefs = getPrefs();
        int r = def;
        if (prefs != null) {
            r = prefs.getInt(key, def);
        }
        return r;
    }

    public static void putString(String key, String value) {
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor et = prefs.edit();
            et.putString(key, value);
            et.commit();
        }
    }

    public static String getString(String key, String def) {
        prefs = getPrefs();
        String r = def;
        if (prefs != null) {
            r = prefs.getString(key, def);
        }
        return r;
    }

}
