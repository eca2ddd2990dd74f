/*
 * Returns user-facing text for a chosen language. Each lang_ method switches on a LanguageEnum and
 * reads the matching field from one of three per-language string holders, with Vietnamese as the
 * fallback.
 */
package com.android.zing.lang;

import unnamed.ChineseText;
import unnamed.EnglishText;
import unnamed.VietnameseText;

public class MultiLanguage {
	
	EnglishText enStrings = new EnglishText();
	VietnameseText viStrings = new VietnameseText();
	ChineseText cnStrings = new ChineseText();
	
	private static MultiLanguage	instance	= null;
	/**
	 * Creates one shared instance lazily on the first call and returns that same object on every
	 * later call.
	 */
	public static MultiLanguage getInstance() {
		if (instance == null) {
			instance = new MultiLanguage();
		}
		return instance;
	}
	
	/**
	 * Enum values without their own case take the default branch and get the Vietnamese text,
	 * while a null lang throws NullPointerException at the switch before any branch is reached.
	 */
	public String lang_loading(LanguageEnum lang) {
		String result = "";
		switch (lang) {
		case VI:
			result = viStrings.loading;
			break;
		case EN:
			result = enStrings.loading;
			break;
		case CN:
			result = cnStrings.loading;
			break;
		default:
			result = viStrings.loading;
			break;
		}
		return result;
	}
	
	public String lang_connectingZingMe(LanguageEnum lang) {
		String result = "";
		switch (lang) {
		case VI:
			result = viStrings.connecting;
			break;
		case EN:
			result = enStrings.connecting;
			break;
		case CN:
			result = cnStrings.connecting;
			break;
		default:
			result = viStrings.connecting;
			break;
		}
		return result;
	}
	
	public String lang_requireInternet(LanguageEnum lang) {
		String result = "";
		switch (lang) {
		case VI:
			result = viStrings.requireInternet;
			break;
		case EN:
			result = enStrings.requireInternet;
			break;
		case CN:
			result = cnStrings.requireInternet;
			break;
		default:
			result = viStrings.requireInternet;
			break;
		}
		return result;
	}
}
