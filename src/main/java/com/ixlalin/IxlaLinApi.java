/*
 * Static bridge that a Unity or HTML host calls to start the ad SDK, show ads, pop dialogs, show
 * floating icons and forward analytics events. init(Activity), or initJava which wraps it, is
 * meant to run first: it records start times, marks the first launch in shared preferences, starts
 * AdSdk, preloads ads and starts reporting and login. setHandleName builds the shared AdCallback
 * that each showAd overload hands to AdSdk; on a qualifying success it notifies either the
 * HtmlCallback given to initJava or the Unity object named by handleName. The gated show methods
 * drop repeat calls made within two seconds, using volatile flags that a sleeping background
 * thread clears.
 */
package com.ixlalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.d.flurryanalytics.FlurryHelper;
import com.floating.icon.FloatIcon;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.callback.AdCallback;
import com.privaza.gp.june.all.channel.AdPreloader;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.cache.VideoIconManager;
import com.privaza.gp.june.all.dialog.PhotoPickerDialog;
import com.privaza.gp.june.all.log.AdLogInfo;
import com.privaza.gp.june.all.log.LogReporter;
import com.privaza.gp.june.all.login.LoginService;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class IxlaLinApi {
    /**
     * Set to true by setVip; nothing in this class sets it back to false.
     */
    public static boolean isVip = false;// 用户是否是标准付费会员
    public static int first_start_time = -1;// 第一次启动的时间
    public static int next_show_time = -1;// 下次显示时间
    /**
     * Stays 0 unless init finds no login marker in preferences, which happens on the first launch;
     * then it holds that launch's time in milliseconds.
     */
    public static long firstLoginTime = 0L;
    public static long adStartTime = 0L;// 广告开始时间戳
    public static long game_startTimeStamp = 0L;//游戏开始时间戳
    public static long videoStartTime = 0L;// 视频广告开始时间戳
    public static long video_next_show_time = 0L;// 下次视频显示时间戳
    public static long rewardAdStartTime = 0L;// 激励广告开始时间戳

    /**
     * Guards init(Activity) so that its body runs once per process; the other init overloads
     * neither read nor set it.
     */
    private static boolean isInit = false;
    /**
     * Set by initJava; while it is non-null, reward successes go to it instead of to Unity.
     */
    private static HtmlCallback htmlCallback = null;

    /**
     * These flags are volatile because a separate sleeping thread clears them while caller threads
     * read them.
     */
    private static volatile boolean isShowBanner = false;// 2秒内防止重复调用
    private static volatile boolean isShowAd = false;// 2秒内防止重复调用
    private static volatile boolean isShowVideo = false;// 2秒内防止重复调用
    private static volatile boolean isShowAllAd = false;// 2秒内防止重复调用
    public static String userName;
    public static String vipName;
    /**
     * Used as the target object of UnitySendMessage; initJava sets it to an empty string, because
     * results then go to htmlCallback.
     */
    public static String handleName = null;// 接收 Unity 回调的物体名字
    public static int index = 0;
    private static Context mContext = null;
    public static boolean isSuperVip = false;//是否是普通高级会员
    public static int vipLevel = 0;//等级会员

    /**
     * Ignores its argument and tears down the current ad channel through AdSdk; the other
     * closeBannerAd overloads do the same whatever their extra arguments.
     */
    public static void closeBannerAd(Activity context) {
        DebugLog.logMessageExtra("closeBannerAd");
        AdSdk.destroyChannel();
    }

    /**
     * 初始化
     */
    public static void initJava(Activity activity,HtmlCallback callback) {
        // The AdCallback reads htmlCallback at the moment of success, so any non-null value stored
        // here sends later results to the HTML host.
        htmlCallback = callback;
        // Must happen before any ad is shown, because setHandleName is what creates the AdCallback
        // passed to AdSdk.showAd; until then callback is null.
        setHandleName(activity,"");
        IxlaLinApi.init(activity);
    }

    /**
     * 初始化
     */
    public static void init(Activity activity) {
        // Later calls return at once, so start times, first-launch detection and SDK startup
        // happen only once.
        if (!isInit) {
            isInit = true;
            // All three ad clocks start from the same moment, the first init call.
            adStartTime = System.currentTimeMillis();//启动时间，中部广告
            videoStartTime = System.currentTimeMillis();//启动时间，视频，横幅广告
            rewardAdStartTime = System.currentTimeMillis();//启动时间，激励广告
            // An empty stored value marks the first launch; writing "true" with a synchronous
            // commit makes later launches skip this and leave firstLoginTime at 0.
            SharedPreferences prefs = activity.getSharedPreferences("user_login_file", Context.MODE_PRIVATE);
            String lgStr = prefs.getString("user_login_key", "");
            if ("".equals(lgStr)) {
                prefs.edit().putString("user_login_key", "true").commit();
                firstLoginTime = System.currentTimeMillis();
            }
            try {

                game_startTimeStamp = System.currentTimeMillis();
                // Formats the start time with a dash-separated date and a 24-hour clock for the
                // start log record.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                String game_start = sdf.format(new Date(game_startTimeStamp));
                //初始化启动时间
                AdLogInfo logInfo = new AdLogInfo();
                logInfo.setSendType(1);
                logInfo.setGameStart(game_start);
                logInfo.setStartTimeStamp(game_startTimeStamp);


                // Debug mode is set up before the first log line and before AdSdk.init, so later
                // steps can log.
                DebugLog.initDebugMode(activity);// 初始化日志
                DebugLog.logMessageExtra("init");
                // AdSdk.init runs before preloading, reporting and login; if any step throws, the
                // rest are skipped and the exception is logged, but isInit stays true, so init
                // will not try again.
                AdSdk.init(activity);

                //加载广告
                AdPreloader.preload(activity);

                //发送报活
                LogReporter.init(activity, logInfo);
                //发送登录
                LoginService.getInstance().startLogin(activity);
            } catch (Exception e) {
                DebugLog.logException(e);
            }

        }
    }

    /**
     * 显示横幅
     */
    public static void showBanner(final Activity activity, final String appId) {
        // Example: a call at t=0 sets the flag and the thread clears it near t=2s; a second call
        // at t=1s does nothing.
        if (!isShowBanner) {
            isShowBanner = true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        isShowBanner = false;
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }.start();
            // The ad request runs on the UI thread; showAd then applies its own shared two-second
            // gate, so two gates apply.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // appId is used as showAd's ad index, so it must be an integer string, or
                    // Integer.parseInt throws.
                    IxlaLinApi.showAd(activity,appId);
                }
            });
        }
    }

    /**
     * 显示中部
     */
    public static void showFullAd(final Activity activity, final String appId) {
        // Same gate as showBanner but with its own flag; still, a showBanner at t=0 followed by a
        // showFullAd at t=1s gets past this gate and is then dropped by showAd's shared gate.
        if (!isShowAd) {
            isShowAd = true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        isShowAd = false;
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }.start();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IxlaLinApi.showAd(activity,appId);
                }
            });
        }
    }

    /**
     * 显示激励
     */
    public static void showVideo(final Activity activity, final String appId) {
        // Same two-second gate pattern with its own flag; the actual request again goes through
        // showAd.
        if (!isShowVideo) {
            isShowVideo = true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        isShowVideo = false;
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }.start();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IxlaLinApi.showAd(activity,appId);
                }
            });
        }
    }

    /**
     * 显示广告
     */
    public static void showAd(final Activity activity, final String index) {
        // isShowAllAd is shared by every caller of this overload, so at most one ad request per
        // two seconds passes here.
        if (!isShowAllAd) {
            isShowAllAd = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        isShowAllAd = false;
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }.start();
            DebugLog.logMessageExtra("showAd() ---> " + index);
            // A non-numeric index makes parseInt throw after the flag is already set, so further
            // calls are also blocked until the thread clears it.
            AdSdk.showAd(Integer.parseInt(index), callback);
        }
    }

    /**
     * 设置默认 handName
     */
    public static void setHandleName(Activity activity, final String htName) {
        // Each call replaces the shared callback; ad requests made afterwards report to the new
        // instance.
        handleName = htName;
        callback = new AdCallback() {

            @Override
            public void onLimit(int index) {
                DebugLog.logMessageExtra("OnLimit ---> " + index);
                // Only the video ad type shows a retry toast when limited; the other types are
                // only logged.
                if (index == PopConfig.AdType.Video.value) {
                    IxlaLinApi.toast("Please try again later");
                }
            }

            @Override
            public void onPlaying(int index) {
                DebugLog.logMessageExtra("playing ---> " + index);
            }

            @Override
            public void onNoData(int index) {
                DebugLog.logMessageExtra("nodata ---> " + index);
            }

            @Override
            public void onFail(int index) {
                DebugLog.logMessageExtra("fail ---> " + index);
            }

            @Override
            public void onSuccess(int index) {
                // 成功啦
                DebugLog.logMessageExtra("success ---> " + index);
                // When AdManager's rewardFallback is set, success of any ad type counts as a
                // reward; otherwise only video successes notify the host.
                if (AdManager.getInstance().rewardFallback) {
                    if (htmlCallback != null) {
                        htmlCallback.onSuccess();
                    } else {
                        // Calls the Unity object's handleResult method with "1"; when handleName
                        // is the empty string set by initJava, htmlCallback is non-null and this
                        // branch does not run.
                        UnityPlayer.UnitySendMessage(handleName, "handleResult", "1");
                    }
                } else {
                    if (index == PopConfig.AdType.Video.value) {
                        if (htmlCallback != null) {
                            htmlCallback.onSuccess();
                        } else {
                            UnityPlayer.UnitySendMessage(handleName, "handleResult", "1");
                        }
                    }
                }
            }
        };
    }

    /**
     * Shared listener passed into every AdSdk.showAd call in this class.
     */
    public static AdCallback callback = null; // 回调监听


    /**
     * Remembered by showExitDialog so that closeApp can finish this activity; otherwise closeApp
     * falls back to AdSdk's activity.
     */
    private static Activity unityActivity = null;

    /**
     * The builder is created on the caller's thread and shown on the UI thread; "cancel" only
     * dismisses the dialog.
     */
    public static void showExitDialog(final Activity activity, String message) {
        unityActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    AdPreloader.onExit();
                    // nextInt(1000) gives 0 to 999, so the pause is 1000 to 1999 ms, spent on the
                    // UI thread after the exit hook of AdPreloader runs.
                    Thread.sleep(new Random().nextInt(1000) + 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.finish();
                // Ends the whole process right after finishing the activity, not just the screen.
                System.exit(0);
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });


    }

    private static String moreGame(Activity activity, String clickUrl) {
        return "";
    }


    /**
     * 土司
     */
    public static void toast(String text) {
        // Delegates to AdSdk; the toast overloads show only the text and ignore their other
        // arguments.
        AdSdk.showToast(text);
    }

    public static void showAlertDialog(final String message) {
        // Needs AdSdk to hold an activity; ConfigStore calls this when its config asset cannot be
        // read.
        AdSdk.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<>();
                list.add(message);
                // The message is shown as the only item of a PhotoPickerDialog, and tapping it
                // closes the dialog.
                final PhotoPickerDialog dialog = new PhotoPickerDialog();
                dialog.show(AdSdk.getActivity(), list);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public static void setVip() {
        isVip = true;
    }

    public static void linkTo(Activity activity, String clickUrl) {
        moreGame(activity, clickUrl);

    }

    public static void closeApp() {
        // Posting to the main looper lets Unity or any background thread call this; if no activity
        // is known, nothing happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = null != unityActivity ? unityActivity : AdSdk.getActivity();
                if (null != activity) {
                    activity.finish();
                    System.exit(0);
                }
            }
        });
    }

    public static void showIcon(Context activity,int delayTime, int v, int resId, int iconSize, boolean isLoop) {
        // Passes straight through to FloatIcon.
        FloatIcon.show(activity, delayTime, v, resId, iconSize, isLoop);
    }

    public static void hiddenIcon() {
        FloatIcon.hide();
    }

    private IxlaLinApi() {

    }

    private IxlaLinApi(Context context) {

    }

    private IxlaLinApi(String onceParam) {

    }
    /**
     * This lighter init only sets up logging, AdSdk and preloading; unlike init(Activity) it skips
     * start times, the launch marker, reporting and login, does not set isInit, and runs again on
     * each call.
     */
    public static void init(Activity activity,String mainActivity){
        try {
            DebugLog.initDebugMode(activity);
            DebugLog.logMessageExtra("init");
            AdSdk.init(activity);
            AdPreloader.preload(activity);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
    public static void init(Activity mainActivity, String urlParam, String handleParam){
        try {
            DebugLog.initDebugMode(mainActivity);
            DebugLog.logMessageExtra("init");
            AdSdk.init(mainActivity);
            AdPreloader.preload(mainActivity);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
    public static void init(Activity mainActivity, String urlParam, String handleParam,String key){
        try {
            DebugLog.initDebugMode(mainActivity);
            DebugLog.logMessageExtra("init");
            AdSdk.init(mainActivity);
            AdPreloader.preload(mainActivity);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
    /**
     * These showAd overloads have no two-second gate; each call goes to AdSdk with the shared
     * callback and ignores the extra arguments.
     */
    public static void showAd(Activity context, String id, String type) {
        DebugLog.logMessageExtra("showAd() ---> " + id);
        AdSdk.showAd(Integer.parseInt(id), callback);
    }
    public static void showAd(Activity context, String id, String type,String url) {
        DebugLog.logMessageExtra("showAd() ---> " + id);
        AdSdk.showAd(Integer.parseInt(id), callback);
    }
    public static void setHandleName(Activity activity, String action,String userId) {

    }
    public static void setHandleName(Activity mainActivity, String userId, String key,int isCallback) {

    }
    
	public static void closeBannerAd(Activity activity, String action) {
		DebugLog.logMessageExtra("closeBannerAd");
		AdSdk.destroyChannel();
	}

	public static void closeBannerAd(Activity activity, String action, String a) {
		DebugLog.logMessageExtra("closeBannerAd");
		AdSdk.destroyChannel();
	}
	
	public static void toast(String text,String t) {
        AdSdk.showToast(text);
    }

    public static void toast(String text,String t,int q) {
        AdSdk.showToast(text);
    }

    public static void toast(String text,String t,String q) {
        AdSdk.showToast(text);
    }
    public static void showAd(Activity context, String id, int delay) {
		DebugLog.logMessageExtra("showAd() ---> " + id);
		AdSdk.showAd(Integer.parseInt(id), callback);
	}
	/**
	 * FlurryHelper takes the type before the level, so the arguments are passed in the reverse
	 * order; the other level methods do the same.
	 */
	public static void startGameLevels(int level, int type) {
		FlurryHelper.startGameLevels(type, level);
	}
	public static void endGameLevels(int level, int type) {
		FlurryHelper.endGameLevels(type, level);
	}
	public static void quitGameLevels(int level, int type) {
		FlurryHelper.quitGameLevels(type, level);
	}
	/**
	 * Purchase and consumption events pass through to FlurryHelper unchanged.
	 */
	public static void buyGoods(String goodsName, int count, String order) {
		FlurryHelper.buyGoods(goodsName, count, order);
	}
	public static void consumeGoods(String goodsName, int count, String order) {
		FlurryHelper.consumeGoods(goodsName, count, order);
	}
	public static void homePage() {
		FlurryHelper.homePage();
	}
	public static void closeBannerAd(Activity activity,String appId,String a, String b) {
		DebugLog.logMessageExtra("closeBannerAd");
		AdSdk.destroyChannel();
	}

	/**
	 * Runs on the UI thread of AdSdk's activity; if there is no activity yet, the call does
	 * nothing.
	 */
	public static void showVideoIcon(String platformId,String channelId, int x, int y, int width,int height,boolean isLoop){
		DebugLog.logMessage("showVideoIcon");
		if (AdSdk.getActivity() != null) {
			AdSdk.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VideoIconManager.getInstance(AdSdk.getActivity()).show(platformId,channelId,x, y, width, height, isLoop);
				}
			});
		}
	}
	/**
	 * Runs on the caller's thread and answers at once; it returns false while AdSdk has no
	 * activity.
	 */
	public static boolean checkVideoIconClick(float x,float y){
		DebugLog.logMessage("点击区域:["+x+","+y+"]");
		if (AdSdk.getActivity() != null) {
			return VideoIconManager.getInstance(AdSdk.getActivity()).checkClick(x, y);
		}
		return false;
	}
	public static void hiddenVideoIcon(){
		DebugLog.logMessage("hiddenVideoIcon");
		if (AdSdk.getActivity() != null) {
			AdSdk.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VideoIconManager.getInstance(AdSdk.getActivity()).hide();
				}
			});
		}
	}

	/**
	 * Delegates to AdManager.canShowVideo.
	 */
	public static boolean checkVideoIsReadyToPlay(){
	    return AdManager.getInstance().canShowVideo();
    }
}
