package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

/**
 * Outcome callbacks for a credits payment. The amount arrives as a String.
 */
public interface ZME_ZC_BillingListener {
	public void onZingCreditsCancel(String message);
	public void onZingCreditsComplete(String transId, String amount);
	public void onZingCreditsError(String transId, String message);
	public void onZingCreditsNoEnoughMoney(String message);
	public void onError(ZME_DialogError e);
}
