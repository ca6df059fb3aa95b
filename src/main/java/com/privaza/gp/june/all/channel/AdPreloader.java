/*
 * preload schedules ChannelRegistry.initChannels on the main thread two seconds after the call.
 * onExit builds a time log with send type 2 from the game's start timestamp and the current time,
 * and hands it to LogSender.
 */
package com.privaza.gp.june.all.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixlalin.IxlaLinApi;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.log.AdLogInfo;
import com.privaza.gp.june.all.log.LogSender;

/**
 * 启动时预加载(服务器配置, 自家广告), 退出时发送本次游戏时长日志
 */
public class AdPreloader {

    public static void preload(Activity activity) {
        // 本次配置读取之后开始(通常视频都加载后已经开始): 服务器配置留给下次启动
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChannelRegistry.initChannels();
            }
        }, 2000);
    }

    /**
     * LogSender gets the SDK's stored Activity as its context, not one passed in.
     */
    public static void onExit() {
        AdLogInfo logInfo = new AdLogInfo();
        logInfo.setSendType(2);
        logInfo.setStartTimeStamp(IxlaLinApi.game_startTimeStamp);
        logInfo.setPresentTime(System.currentTimeMillis());
        LogSender.getInstance(AdSdk.getActivity()).sendTimeLog(logInfo);
    }
}
