/*
 * Callback contract with two outcomes; the error form carries the WebView's code and failing URL.
 */
package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

/**
 * Notified when the history view ends or its dialog fails.
 */
public interface ZME_ZC_HistoryListener {
	public void onViewComplete();
	public void onError(ZME_DialogError e);
}
