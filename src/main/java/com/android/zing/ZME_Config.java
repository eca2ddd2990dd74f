/*
 * Plain holder of public, mutable fields: the constructor fills the four identity fields and
 * leaves the three switches at their initial values.
 */
package com.android.zing;

import com.android.zing.lang.LanguageEnum;

/**
 * Settings read by the ZME_Base constructor. Debug, fullscreen and language start as ZME_Base's own
 * defaults and may be changed before it is built.
 */
public class ZME_Config {
	public String mAppname;
	public String mApiKey;
	public String mSecretKey;
	public ZME_Environment mEnv;
	public boolean mIsDebug = false;
	public boolean mFullscreen = true;
	public LanguageEnum lang = LanguageEnum.VI;

	/**
	 * No argument is checked here, so empty or null keys pass through as given.
	 */
	public ZME_Config(String appname, String apiKey, String secretKey, ZME_Environment env) {
		mAppname = appname;
		mApiKey = apiKey;
		mSecretKey = secretKey;
		mEnv = env;
	}
}
