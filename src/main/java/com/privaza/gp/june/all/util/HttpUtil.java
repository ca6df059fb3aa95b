/*
 * A blocking HTTP GET that returns the body read as UTF-8 text. It returns "" when the status
 * isn't 200 or anything fails.
 */
package com.privaza.gp.june.all.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * GET 请求, 返回内容文本, 失败返回 ""
     */
    public static String get(String urlStr) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets a newline back, and the trim
                    // below removes the last one along with any outer whitespace. Example: lines
                    // "a" and "b" with CRLF endings come back as "a", a newline, then "b".
                    stringBuffer.append(line).append("\n");
                }
                reader.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer.toString().trim();
    }
}
