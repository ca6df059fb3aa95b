/*
 * Holds one house ad's package name and image URL, read from a JSON item. Its display status
 * starts at 0 and changes only through setStatus.
 */
package com.privaza.gp.june.all.channel.adsprinkle.model;

import org.json.JSONObject;

public class SprinkleAdItem {
    private String packageName;
    private String imageUrl;
    private int status = 0; // 0 待展示, 1 已展示或已安装

    /**
     * optString gives "" for a missing key, so neither getter returns null.
     */
    public SprinkleAdItem(JSONObject data) {
        this.packageName = data.optString("package_name");
        this.imageUrl = data.optString("image_url");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
