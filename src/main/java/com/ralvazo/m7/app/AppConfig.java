/*
 * Keeps app settings in an encrypted SharedPreferences store opened once inside a lazily built
 * singleton, and moves an older plain Properties file into that store. On the first getAppConfig
 * call, a master key is fetched or created, the encrypted store is opened, and UpdateConfigSec
 * copies every entry of the old config file into the store before trying to delete that file and
 * its directory. The public methods ending in Sec read and write only the encrypted store. When
 * the store failed to open, they do nothing or return null or false. The private helpers reload
 * and rewrite the whole plain file on each call.
 */
package com.ralvazo.m7.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.ralvazo.m7.common.CyptoUtils;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class AppConfig {
	private final static String TAG = "M7AppConfig";
	private final static String APP_CONFIG = "config";
	private final static String APP_CONFIG_SEC = "config_sec";

	public static final String CONF_APP_UNIQUEID = "APP_UNIQUEID";
	public static final String CONF_NOTIFICATION = "perf_notification";
	public static final String CONF_NOTIFICATION_VIBRATE = "perf_notification_vibrate";
	public static final String CONF_NOTIFICATION_SOUND = "perf_notification_sound";
	public static final String CONF_NOTIFICATION_NOTDISTURB = "perf_notification_notdisturb";
	public static final String CONF_NOTIFICATION_NOTDISTURB_START_H = "perf_notification_notdisturb_start_h";
	public static final String CONF_NOTIFICATION_NOTDISTURB_START_M = "perf_notification_notdisturb_start_m";
	public static final String CONF_NOTIFICATION_NOTDISTURB_END_H = "perf_notification_notdisturb_end_h";
	public static final String CONF_NOTIFICATION_NOTDISTURB_END_M = "perf_notification_notdisturb_end_m";

	private static AppConfig appConfig;
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	/**
	 * Only the first caller's context is kept, and later calls get the same instance whatever
	 * context they pass. If creating the key or the store throws, the error is only logged and
	 * mSharedPreferences stays null, which every Sec method checks before use.
	 */
	public static AppConfig getAppConfig(Context context) {
		if(appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
			appConfig.mSharedPreferences = null;
			try {
				String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
				appConfig.mSharedPreferences = EncryptedSharedPreferences.create(
						APP_CONFIG_SEC,
						mainKeyAlias,
						context,
						EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
						EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
				);
			} catch (IOException e) {
				M7Common.M7Debug(TAG, e.getMessage());
			} catch (GeneralSecurityException e) {
				M7Common.M7Debug(TAG, e.getMessage());
			}
			// Migration runs once per instance, right after the store is opened. With a null store
			// it does nothing and leaves the old file in place.
			appConfig.UpdateConfigSec();
		}
		return appConfig;
	}

	// Moves the values of the old plain config file into the encrypted preferences
	private void UpdateConfigSec(){
		File file = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
		M7Common.M7Debug(TAG, "UpdateConfigSec: "+file.getAbsolutePath());
		if(mSharedPreferences != null && file.exists()){
			M7Common.M7Debug(TAG, "file exist: "+file.getAbsolutePath());
			Properties oldProperties = get();
			if(oldProperties != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				for (Object key : oldProperties.keySet()) {
					String value = oldProperties.getProperty(key.toString());
					// The password entry is matched ignoring case and passed through
					// CyptoUtils.decode before it is stored. An empty value is stored as an empty
					// string without decoding.
					if("user.pwd".equalsIgnoreCase(key.toString())) {
						value = StringUtils.isEmpty(value) ? "" : CyptoUtils.decode(value);
					}
					editor.putString(key.toString(), value);
					M7Common.M7Debug(TAG, "set " + key.toString());
				}
				// All copied entries go out in this one batch, and the old file is deleted just
				// below whatever the outcome of the write.
				editor.apply();
			}
			// the directory can only be removed once the config file in it is gone
			new File(file, APP_CONFIG).delete();
			boolean ret = file.delete();
			M7Common.M7Debug(TAG, "del "+ file.getAbsolutePath() + (ret?" true":" false"));
			M7Common.M7Debug(TAG, "file exist: "+file.getAbsolutePath()+(!file.exists()?" false":" true"));
		}
	}
	
	public String getSec(String key){
		// Gives null when the store is unavailable but an empty string for a missing key, so
		// callers can tell the two cases apart.
		String value = mSharedPreferences==null ? null : mSharedPreferences.getString(key, "");
		M7Common.M7Debug(TAG, "get "+ key);
		return value;
	}

	private String get(String key){
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	public boolean containsKeySec(String key){
		return (mSharedPreferences != null) && mSharedPreferences.contains(key);
	}

	private boolean containsKey(String key){
		Properties props = get();
		return (props != null) && props.containsKey(key);
	}

	/**
	 * Any exception while opening or loading is swallowed, so a missing or unreadable file yields
	 * an empty, non-null Properties.
	 */
	private Properties get(){
		FileInputStream fis = null;
		Properties props = new Properties();
		try{
			//读取app_config目录下的config
			File conf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(conf.getPath() + File.separator + APP_CONFIG);

			props.load(fis);
		}catch(Exception e){
		}finally{
			try {
				fis.close();
			} catch (Exception e) {}
		}
		return props;
	}

	/**
	 * Each entry is stored as a string preference, and all of them are applied together in one
	 * edit.
	 */
	public void setSec(Properties ps){
		if(mSharedPreferences != null){
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			for (Object key : ps.keySet()) {
				editor.putString(key.toString(), ps.getProperty(key.toString()));
				M7Common.M7Debug(TAG, "set "+ key.toString());
			}
			editor.apply();
		}
	}

	/**
	 * Loads the whole file, merges ps over it so its keys replace existing ones, then rewrites the
	 * file.
	 */
	private void set(Properties ps){
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}
	
	public void setSec(String key,String value){
		if(mSharedPreferences != null){
		    SharedPreferences.Editor editor = mSharedPreferences.edit();
		    editor.putString(key, value);
			editor.apply();
		    M7Common.M7Debug(TAG, "set "+ key);
		}
	}

	private void set(String key,String value){
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}
	
	/**
	 * Every named key is removed in one edit. An empty argument list still opens and applies an
	 * empty edit.
	 */
	public void removeSec(String... key){
		if(mSharedPreferences != null){
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			for (String k : key){
				editor.remove(k);
			}
			editor.apply();
		}
	}
	
	/**
	 * Keys not in the file are ignored, and the file is rewritten even when nothing was removed.
	 */
	private void remove(String... key){
		Properties props = get();
		for(String k : key)
			props.remove(k);
		setProps(props);
	}
	
	/**
	 * Overwrites the same path that get() reads, the config file inside the private config
	 * directory. Failures are printed and not thrown.
	 */
	private void setProps(Properties p){
		FileOutputStream fos = null;
		try {
            //把config建在(自定义)app_config的目录下
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            File conf = new File(dirConf, APP_CONFIG);
            fos = new FileOutputStream(conf);

            p.store(fos, null);
            fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { fos.close(); } catch (Exception e){}
		}
	}
}
