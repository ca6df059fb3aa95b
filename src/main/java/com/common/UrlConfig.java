/*
 * Holds the endpoint addresses the SDK uses to fetch ad configuration, ad switches, operation
 * plans and interstitial ads, and to post logs for payments, logins, tests, icons, related
 * installed packages, ad error codes, init time and ad load errors. Each address is a public
 * static String, so callers can read it directly, through a static getter, or through an instance
 * getter on the single object that getInstance creates. The fields are not final, so any
 * assignment to one changes what every later getter call returns.
 */
package com.common;

/*
 * 地址配置类
 */
public class UrlConfig {
	
	/**
	 * The single instance; it stays null until the first call to getInstance creates it.
	 */
	private static UrlConfig instance = null;
	
	//获取广告配置
	public static String URL_REQ_ADCONFIG = "http://config.example/api/Advert/ios_ad_config";
	//请求广告开关
	public static String URL_REQ_SPRINKLE = "http://config.example/api/Advert/gmgADIssue2";
	//上传广告开关
	public static String URL_SEND_ADLOG = "http://stats.example/Log/adSwitchStat";
	//获取广告运营方案
	public static String URL_REQ_ADOPERATION = "http://ops.example/index.php/notify/params";
	//发送运营方案日志
	public static String URL_SEND_OPERATIONLOG = "http://ops.example/index.php/notify/stats_new";
	//获取插屏广告
	public static String URL_REQ_FULLAD = "http://media.example/jymg/ad";
	//插屏广告请求并点击日志
	public static String URL_CLICK_NUM_FULLADLOG = "http://media.example/joyad/click2_stats";
	//发送插屏广告日志
	public static String URL_SEND_PIC_FULLADLOG = "http://media.example/jymg/statistics";
	
/*日志收集*/
	//支付日志
	public static String URL_PAY_LOG = "http://stats.example/Log/GpPayStatNew";
	//用户登录日志
	public static String URL_USER_LOGIN = "http://stats.example/log/gpStat";
		//用户登录临时日志
		public static String URL_USER_LOGIN_TMP = "http://login.example";
	//发送测试日志
	public static String URL_TEST_LOG = "http://stats.example/Log/GameTestLog";
	//获取图标
	public static String URL_REQ_ICON = "http://stats.example/log/geticon";
	//发送图标日志
	public static String URL_SEND_ICONLOG = "http://stats.example/Log/on";
	//获取关联应用
	public static String URL_REQ_PACKAGE_NAME = "http://stats.example/Log/check_install_package";
	//发送关联应用日志
	public static String URL_SEND_PACKAGE_NAME = "http://stats.example/Log/stat_install_package";
	//广告接口错误信息
	public static String URL_SEND_AD_ERRORCODE = "http://stats.example/log/stat_ad_errorcode";
	//统计SDK初始化时间
	public static String URL_SEND_TIME_LOG = "http://stats.example/Log/statInitTime";

	/**
	 * Address for ad-load error statistics; like the package-name, error-code and init-time
	 * addresses, it has a static getter, so no instance is needed to read it.
	 */
	public static String URL_SHOW_AD_LOG = "http://stats.example/log/stat_adload_error";

	//单例模式
	public static UrlConfig getInstance(){
		// The object is built only on the first call, and later calls return that same object.
		if(instance == null){
			instance = new UrlConfig();
		}
		return instance;
	}

	//私有构造方法
	private UrlConfig(){
		
	}


	/**
	 * Static, so it can be called as UrlConfig.getURL_SHOW_AD_LOG() without first calling
	 * getInstance.
	 */
	public static String getURL_SHOW_AD_LOG() {
		return URL_SHOW_AD_LOG;
	}

	/**
	 * Instance getters such as this one need getInstance first, and they read the static field at
	 * call time, so they return any value assigned to it after class loading.
	 */
	public String getURL_USER_LOGIN_TMP() {
		return URL_USER_LOGIN_TMP;
	}

	public String getURL_REQ_ADCONFIG() {
		return URL_REQ_ADCONFIG;
	}

	public String getURL_REQ_SPRINKLE() {
		return URL_REQ_SPRINKLE;
	}

	public String getURL_SEND_ADLOG() {
		return URL_SEND_ADLOG;
	}

	public String getURL_REQ_ADOPERATION() {
		return URL_REQ_ADOPERATION;
	}

	public String getURL_SEND_OPERATIONLOG() {
		return URL_SEND_OPERATIONLOG;
	}

	public String getURL_REQ_FULLAD() {
		return URL_REQ_FULLAD;
	}

	public String getURL_CLICK_NUM_FULLADLOG() {
		return URL_CLICK_NUM_FULLADLOG;
	}

	public String getURL_SEND_PIC_FULLADLOG() {
		return URL_SEND_PIC_FULLADLOG;
	}

	public String getURL_PAY_LOG() {
		return URL_PAY_LOG;
	}

	public String getURL_USER_LOGIN() {
		return URL_USER_LOGIN;
	}

	public String getURL_TEST_LOG() {
		return URL_TEST_LOG;
	}


	public String getURL_REQ_ICON() {
		return URL_REQ_ICON;
	}

	public String getURL_SEND_ICONLOG() {
		return URL_SEND_ICONLOG;
	}

	/**
	 * Static, unlike the instance getters above, so callers can use it without the singleton.
	 */
	public static String getURL_REQ_PACKAGE_NAME() {
		return URL_REQ_PACKAGE_NAME;
	}

	public static String getURL_SEND_PACKAGE_NAME() {
		return URL_SEND_PACKAGE_NAME;
	}

	public static String getURL_SEND_AD_ERRORCODE() {return URL_SEND_AD_ERRORCODE;}

	public static String getURL_SEND_TIME_LOG() {return URL_SEND_TIME_LOG;}
}
