package com.privaza.gp.june.all.channel.adsprinkle.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetUtils {

    /** 地址的最后一段, 作为图片文件名 */
    public static String getFileName(String url) {
        // Example: ".../img/a.png?x=1" gives "a.png". Gives null when the path has no segments.
        return Uri.parse(url).getLastPathSegment();
    }

    /** 读取 assets 下的文本文件, 不存在返回 "" */
    public static String readAssetText(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever the device charset. Any exception, a missing file
            // included, gives "".
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
