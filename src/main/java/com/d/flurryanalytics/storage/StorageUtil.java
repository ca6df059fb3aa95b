/*
 * Keeps string values in two places: SharedPreferences private to the app and named by fileName,
 * and a properties file ending in .rd under a hidden folder on external storage. Writes go to both
 * places. Reads prefer the external file and fall back to preferences when the file gives no
 * non-empty value. Failures on the file side are printed and treated as a missing value. The class
 * also reports the app's version code.
 */
package com.d.flurryanalytics.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class StorageUtil {
	
	public static void saveValue(Context context, String fileName, String key, String value){
		// Preferences are written first, so the value is kept even when the file write is skipped
		// because storage is not mounted.
		saveToPrefs(context, fileName, key, value);
		saveToProperties(context, fileName, key, value);
	}
	
	public static String getValue(Context context, String fileName, String key){
		String value = getFromProperties(context, fileName, key);
		// A null or empty value from the file falls through to the preferences copy.
		if(value == null || value.equals("")){
			value = getFromPrefs(context, fileName, key);
		}
		return value;
	}
	
	private static String getFromPrefs(Context context, String fileName, String key){
		SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
	}
	
	private static void saveToPrefs(Context context, String fileName, String key, String value){
		SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously before saveToProperties runs.
        editor.commit();
	}
	
	private static void saveToProperties(Context context, String fileName, String key, String value){
		try {
			File file = getRecordFile(context, fileName);
			// getRecordFile creates the file when it is missing, so this holds whenever external
			// storage is mounted and creation succeeded.
			if(file != null && file.exists()){
				// Existing entries are loaded first, because the store below rewrites the whole
				// file with only what props holds.
				Properties props = loadProperties(file);
				props.setProperty(key, value);
				storeProperties(props, file);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static Properties loadProperties(File sdCardFile){
		try {
			// A null or missing file yields null instead of an exception.
			if(sdCardFile == null || !sdCardFile.exists()){
				return null;
			}
			
			FileInputStream fis = new FileInputStream(sdCardFile);
			Properties props = new Properties();
			try {
				props.load(fis);
			} finally {
				// The finally block closes the stream even when load throws.
				fis.close();
			}
			
			return props;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private static void storeProperties(Properties props, File sdCardFile){		
		try {
			// Opening the stream truncates the file, so every entry to keep must already be in
			// props.
			FileOutputStream fos = new FileOutputStream(sdCardFile);
			try {
				props.store(fos, null);
			} finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static String getFromProperties(Context context, String fileName, String key){
		try {
			File file = getRecordFile(context, fileName);
			if(file != null && file.exists()){
				Properties props = loadProperties(file);
				// getProperty returns null for an absent key, which makes getValue read
				// preferences instead.
				return props.getProperty(key);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private static File getRecordFile(Context context, String fileName){
		try {
			if(isExternalStorageMounted()){
				// The path is external storage + /.flurry/<package>/records, and the file is e.g.
				// game_version_file.rd for fileName "game_version_file".
				String path = Environment.getExternalStorageDirectory() + "/.flurry/" + context.getPackageName() + "/records";
				String filePath = path + "/" + fileName + ".rd";
				File directory = new File(path);
				if(!directory.exists()){
					directory.mkdirs();
				}

				File file = new File(filePath);
				if (!file.exists()){
					// Creates an empty file, so a first read finds no key and returns null instead
					// of failing.
					file.createNewFile();
				}
				return file;
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returned when storage is not mounted or when creating the directory or file throws.
		return null;
	}

	public static final boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static int getVersionCode(Context context){
		// Stays -1 when the package lookup throws, so checkVersionChanged would then store "-1".
		int versionCode = -1;
		PackageManager pm = context.getPackageManager();
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES).versionCode;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return versionCode;
	}
}
