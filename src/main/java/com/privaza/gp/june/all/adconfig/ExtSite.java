/*
 * Turns one config object into a list of extra sites. The "ext_site" value is split on commas into
 * ids, and each id gets its own object carrying the same type, prop, limit, platform and cd
 * values. A site whose id or fields fail to parse is skipped, while a failure outside the loop
 * makes the method return null instead of a list.
 */
package com.privaza.gp.june.all.adconfig;

import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExtSite {
    public int siteId;
    public PopConfig.AdType type;
    public int limit;
    public int prop =0;
    public ChannelType platform = ChannelType.Null;
    public boolean cdEnabled = false;

    public static List<ExtSite> parseList(JSONObject data) {
        List<ExtSite> list = new ArrayList<>();
        try {
            String extSite = JsonUtil.getString(data, "ext_site", "");
            List<String> siteIds = new ArrayList<>();
            // A value without commas is kept whole, so "7" gives one id, while "3,5" gives two
            // sites with ids 3 and 5.
            if(extSite.contains(",")){
                String[] siteIdStrings = extSite.split(",");
                for(int i=0; i< siteIdStrings.length; i++){
                    siteIds.add(siteIdStrings[i]);
                }
            }
            else {
                siteIds.add(extSite);
            }
            for(int j=0; j< siteIds.size(); j++){
                ExtSite site = new ExtSite();
                try {
                    site.siteId = Integer.parseInt(siteIds.get(j));
                    site.type = PopConfig.AdType.parse(JsonUtil.getIntParsed(data, "ext_type", 0));
                    site.prop = JsonUtil.getIntParsed(data, "ext_prop", 0);
                    site.limit =  JsonUtil.getIntParsed(data, "ext_limit", 0);
                    String plat =  JsonUtil.getString(data, "ext_plat", "");
                    // Without an "ext_plat" value the platform stays ChannelType.Null.
                    if(!"".equalsIgnoreCase(plat)){
                        site.platform = ChannelType.parseType(plat);
                    }
                    int cdEnabled = JsonUtil.getIntParsed(data, "ext_cd", 0);
                    // Only exactly 1 turns cd on; 0, 2 or -1 all leave it off.
                    site.cdEnabled = (cdEnabled ==1);
                    list.add(site);
                }
                catch (Exception e){

                }
            }

        } catch (Exception e) {
            list = null;
        }

        return list;
    }
}
