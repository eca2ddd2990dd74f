/*
 * Receives broadcasts and only logs their extras under tag "ZME_InstallReceiver", without storing
 * anything.
 */
package com.android.zing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ZME_InstallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Log.d("ZME_InstallReceiver", extras.toString());
		}
	}
}
