/*
 * Signs request parameters. signBundle and signMap each stamp the collection with "ots", the
 * current Unix time in seconds cast to int. They then join every sorted key and value into one
 * string and store a hex signature under "osig". The signature comes from computeSignature, which
 * passes the joined text to the native needHelper2 from the "zme_oauth" library. That library is
 * loaded once, when the class initializes.
 */
package com.android.zing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;

class OAuthHelper {
	protected final void signBundle(Context paramContext, Bundle paramBundle) {
		if (paramBundle == null) {
			return;
		}

		// A null context returns before anything is written, so the bundle stays without "ots" or
		// "osig".
		if (paramContext == null) {
			return;
		}

		long now = System.currentTimeMillis() / 1000L;

		paramBundle.putString("ots", String.valueOf((int) now));
		// The previous signature is removed before the keys are collected, so an old "osig" is
		// never part of the signed text.
		if (paramBundle.containsKey("osig")) {
			paramBundle.remove("osig");
		}
		String pairs = "";
		Vector<String> keys = new Vector<>(paramBundle.keySet());
		Collections.sort(keys);
		// Pairs are joined with no separator, so keys {b=2, a=1} plus ots give
		// "a=1b=2ots=<seconds>". Every value must be non-null for toString to work.
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = paramBundle.get(key).toString();
			pairs = pairs + key + "=" + value;
		}
		String signature = computeSignature(paramContext, pairs);

		// computeSignature returns null when the native call fails, and an empty "osig" is stored
		// then.
		if (signature == null) {
			signature = "";
		}
		paramBundle.putString("osig", signature);
	}

	protected final void signMap(Context paramContext, Map<String, String> paramMap) {

		if (paramMap == null) {
			return;
		}

		if (paramContext == null) {
			return;
		}

		long now = System.currentTimeMillis() / 1000L;

		paramMap.put("ots", String.valueOf((int) now));
		if (paramMap.containsKey("osig")) {
			paramMap.remove("osig");
		}
		String pairs = "";
		Vector<String> keys = new Vector<>(paramMap.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = paramMap.get(key).toString();
			pairs = pairs + key + "=" + value;
		}
		String signature = computeSignature(paramContext, pairs);

		if (signature == null) {
			signature = "";
		}
		paramMap.put("osig", signature);
	}

	private final native int[] needHelper2(Context paramContext,
			String text);

	static {
		System.loadLibrary("zme_oauth");
	}


	/**
	 * Each int from the native digest is cut to its low byte and written as two lowercase hex
	 * digits. For example, 10 becomes "0a", 255 becomes "ff" and 300 (300 & 0xFF = 44) becomes
	 * "2c". Any exception is logged and yields null.
	 */
	private String computeSignature(Context paramContext, String text) {
		String signature = null;
		try {
			/**
			 * 此處為native函數
			 */
			int[] digest = needHelper2(paramContext, text);
			StringBuilder sb = new StringBuilder();
			for (int item : digest) {
				String hex = Integer.toHexString(item & 0xFF);
				if (hex.length() < 2) {
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			signature = sb.toString();
		} catch (Exception e) {
			Log.d("zme", "doHelper", e);
		}
		return signature;
	}
}
