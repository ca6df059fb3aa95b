/*
 * Sends a payment log record to a server on a background thread. sendPayLog collects the payment
 * fields, ids taken from the app's "cgId" meta-data, and device details into a JSON object. It
 * then hands the object to SignatureDigest.putDigests and posts its text with postData. The
 * singleton keeps the context of its first getInstance call, and sendPayLog reads that context
 * from the background thread.
 */
package com.privaza.OffPaySdk2.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.common.UrlConfig;
import com.privaza.OffPaySdk2.OffPayApi;
import com.privaza.OffPaySdk2.util.SignatureDigest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 運用サーバーに課金ログを送信する
 */
public class PayRecordStore {
  private Context context = null;
  public static PayRecordStore instance = null;

  private PayRecordStore(Context context) {
    this.context = context;
  }

  public static PayRecordStore getInstance(Context context) {
    if (instance == null) {
      instance = new PayRecordStore(context);
    }
    return instance;
  }

  /**
   * type 支付类型
   * chargePoint 计费点id
   * result 支付结果
   *
   **/
  public synchronized void sendPayLog(final int type, final int chargePoint,  final String price, final int result) {
    // The synchronized lock only covers creating and starting the thread, so the call returns at
    // once and several sends can run at the same time.
    Thread logThread = new Thread() {
      @Override
      public void run() {
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("type", type);
          jsonObject.put("chargePoint", chargePoint);
          jsonObject.put("result", result);
          jsonObject.put("price", price);
          String cgId = getCgId(context);
          // The meta-data value is split on "_": "12_345" gives channelId "12" and gameId "345";
          // parts after the second are ignored, and neither key is sent when there is no
          // underscore.
          if(cgId!=null&&!cgId.equals("")&&cgId.contains("_")){
              String[] cgIds=cgId.split("_");
              jsonObject.put("gameId", cgIds[1]);
              jsonObject.put("channelId", cgIds[0]);
          }
          jsonObject.put("packageName", context.getPackageName());
          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          String mnc = tm.getSimOperator();
          // getSimOperator may give null when no SIM is present; it is turned into "" so the "mnc"
          // key is always written.
          if (mnc == null || "".equals(mnc)) {
            mnc = "";
          }
          String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
          jsonObject.put("androidVersion", Build.VERSION.RELEASE);
          jsonObject.put("androidId", androidId);
          jsonObject.put("mnc", mnc);
          jsonObject.put("payVersion", OffPayApi.cur_pay_version);
          // putDigests receives the object only after every other field has been put in it.
          SignatureDigest.getInstance().putDigests(context, jsonObject);

          // The server's reply is discarded, and a failed post is not retried.
          PayRecordStore.postData(UrlConfig.getInstance().getURL_PAY_LOG(), jsonObject.toString());


        } catch (Exception e) {
          // Any failure, such as a missing permission or a network error, is only printed, and the
          // caller is never told.
          e.printStackTrace();
        }
      }
    };
    logThread.start();

  }


  /**
   * Returns "" when the lookup throws, including when the app has no meta-data at all, and may
   * return null when the meta-data lacks "cgId"; sendPayLog checks for both.
   */
  public static String getCgId(Context context){
    String cgId = "";
    try {
      ApplicationInfo appInfo = context.getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      cgId= appInfo.metaData.getString("cgId");
    }catch (Exception e){
      e.printStackTrace();
    }
    return cgId;
  }

  /**
   * Posts data with 20-second connect and read timeouts and writes a body only when data is
   * non-empty. The response is read only on HTTP 200, with its lines joined by the platform line
   * separator and the result trimmed. Any other status or an exception gives "".
   */
  public static String postData(String urlStr, String data) {
    StringBuffer stringBuffer = new StringBuffer();
    try {
      URL url = new URL(urlStr);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.connect();
      if (data != null && !"".equals(data)) {
        OutputStream out = conn.getOutputStream();
        OutputStreamWriter outWriter = new OutputStreamWriter(out);
        BufferedWriter writer = new BufferedWriter(outWriter);
        writer.write(data);
        writer.flush();
        writer.close();
        outWriter.close();
        out.close();
      }

      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        InputStream in = conn.getInputStream();
        InputStreamReader inReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(inReader);
        String line = null;
        while ((line = reader.readLine()) != null) {
          stringBuffer.append(line).append(System.getProperty("line.separator"));
        }
        reader.close();
        inReader.close();
        in.close();
      }
      conn.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return stringBuffer.toString().trim();
  }
}
