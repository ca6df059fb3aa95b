/*
 * Reports whether a package is installed by asking PackageManager for its info; any exception,
 * including a package that is not found or a null name, yields false.
 */
package com.privaza.gp.june.all.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageChecker {

	public static boolean isPackageInstalled(Context context, String pkg) {
		
		try {
			PackageInfo pinfo = null;
			// Everything from the first '&' on is dropped: "com.a.b&x=1" checks "com.a.b".
			if (pkg.contains("&")) {
				pkg = pkg.substring(0, pkg.indexOf("&"));
			}

			pinfo = context.getPackageManager().getPackageInfo(
					pkg, PackageManager.GET_ACTIVITIES);
			return (pinfo != null);
		} catch (Exception e) {

		}
		return false;
	}
}
