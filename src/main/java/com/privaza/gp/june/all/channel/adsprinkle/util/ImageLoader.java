/*
 * Downloads one image over HTTP and decodes it into a Bitmap. The caller is blocked for up to 20 s
 * to connect and up to 20 s per read.
 */
package com.privaza.gp.june.all.channel.adsprinkle.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

    /** 下载图片, 失败返回 null */
    public static Bitmap loadBitmap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            Bitmap bitmap = null;
            // A status other than 200, a body BitmapFactory can't decode, or any exception gives
            // null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
