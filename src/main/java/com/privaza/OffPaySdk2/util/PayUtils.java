/*
 * Reads a text config from the app's assets, shows a warning dialog when it cannot be read, and
 * offers a static check for an active network connection. readPayConfig opens the asset and hands
 * the stream to readStream; on any failure it calls showAlert instead. showAlert casts its Context
 * to an Activity to post the dialog on the UI thread, so readPayConfig also needs an Activity
 * whenever the read fails. The lazily created singleton keeps a reference to the last dialog it
 * showed.
 */
package com.privaza.OffPaySdk2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PayUtils {
    private static PayUtils instance=null;
    private AlertDialog alertDialog;


    private PayUtils(){}

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PayUtils getInstance(){
        if(instance==null){
            instance=new PayUtils();
        }
        return instance;
    }
    /*
* 通过获取assets的pay_off_config读取预定义的支付配置
* */
    public String readPayConfig(Context context) {
        // Stays null when the asset is missing or unreadable, so callers must handle a null
        // result.
        String result = null;
        try {
            InputStream is = context.getAssets().open("pay_off_config");
            result=readStream(is);
        } catch (Exception e) {
            Log.d("readFromAssets", e.toString());
            showAlert(context,"请检查pay_off_config文件是否存在");
        }
        return result;
    }

    private String readStream(InputStream is) throws Exception {
        InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
        BufferedReader bReader = new BufferedReader(isReader);
        StringBuffer strBuffer = new StringBuffer("");
        String line = "";
        // readLine strips line terminators, so the lines are joined with nothing between them;
        // e.g. a file holding "a\nb" comes back as "ab".
        while ((line = bReader.readLine()) != null) {
            strBuffer.append(line);
        }
        bReader.close();
        return strBuffer.toString();
    }
    /*
* 检测网络状态
* */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nw = cm.getActiveNetworkInfo();
            // Returns false when there is no active network, and also when any exception is thrown
            // along the way.
            return nw != null && nw.isConnected();
        } catch (Exception mException) {
        }
        return false;
    }

    public void showAlert(final Context context,final String message) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("警告");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Each call replaces the stored dialog reference with the newest dialog.
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }


}
