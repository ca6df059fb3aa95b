/*
 * Fetches the ad config. It takes the config URL, adds "?" if the URL has none, appends the device
 * info query, and returns the body of an HTTP GET, or an empty string if the request throws.
 */
package com.privaza.gp.june.all.adrequest;

import android.content.Context;

import com.common.UrlConfig;
import com.privaza.gp.june.all.util.DeviceParams;
import com.privaza.gp.june.all.util.HttpUtil;

public class ConfigUrlBuilder {
	private Context context = null;
	public ConfigUrlBuilder(Context context){
		this.context  = context;
	}
	
	public String build(){
		String urlstr = UrlConfig.getInstance().getURL_REQ_ADCONFIG();
		if(!urlstr.contains("?")){
			urlstr += "?";
		}
		urlstr += DeviceParams.buildInfoQuery(context);		
		String result;
		try {
			result = HttpUtil.get(urlstr);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return  result;
	}
	
	
}
