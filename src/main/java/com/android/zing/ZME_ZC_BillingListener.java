package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

/**
 * Outcome callbacks for a credits payment. The transaction id and the error code arrive as Strings.
 */
public interface ZME_ZC_BillingListener {
	public void onZingCreditsCancel(String message);
	public void onZingCreditsComplete(String transId, String state);
	public void onZingCreditsError(String errorCode, String message);
	public void onZingCreditsNoEnoughMoney(String message);
	public void onError(ZME_DialogError e);
}
