/*
 * Keeps the "referrer" extra of an intent in encrypted form. The value is held in a static field
 * and saved under "zme-ir" in the private preferences file "zme-sdk-1.0". getir reads the field
 * first and falls back to the stored value.
 */
package com.android.zing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.EncryptorProvider;

public class ZME_IR {
	private static String referrerValue = "";
	
	public static void passIR(Context ctx, Intent intent) {
		try {
			String ref = intent.getStringExtra("referrer");
			if (ref != null && !ref.isEmpty()) {
				// The stored form is "<encryptor version>|<encrypt("IR", ref)>", with the
				// encryptor chosen by the current version.
				referrerValue = "" + EncryptorProvider.version + "|" 
						+ EncryptorProvider.getEncryptor(EncryptorProvider.version).encrypt("IR", ref);
				
				SharedPreferences prefs = ctx.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("zme-ir", referrerValue);
		        // Any exception is ignored, so a failed encryption leaves both the field and the
		        // preferences unchanged.
		        editor.commit();
			}
		} catch(Exception e) {
			
		}
	}
	
	public static String getir(Context ctx) {
		if (referrerValue != null && referrerValue != "") {
			return referrerValue;
		} else {
			// The static field is empty when passIR has not run in this process, as after a
			// restart, so the saved preference is read instead. A missing entry yields "".
			if (ctx == null) {
				return "";
			}
			String ir = "";
			try {
				SharedPreferences prefs = ctx.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE); 
				ir = prefs.getString("zme-ir", null);
				if (ir == null) {
					ir = "";
				}
			} catch (Exception e) {
				
			}
			
			return ir;
		}
	}
}
