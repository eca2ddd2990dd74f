/*
 * Shows a deposit web page in a dialog and reports its zmCredits navigations to a
 * ZME_ZC_DepositListener. Each constructor installs a DepositWebClient that fires
 * onDepositComplete and closes the dialog on a deposit URL, and opens an SMS composer for
 * smsdeposit URLs. It reports load errors through onError and shows a loading indicator between
 * page start and finish.
 */
package com.android.zing.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.lang.LanguageEnum;
import com.android.zingcredits.ZC_ZCredits;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import unnamed.BaseDialog;
import unnamed.UrlUtils;

public class ZME_ZC_D_Dialog extends BaseDialog{

	// ===========================================================
	// Fields
	// ===========================================================
	private ZME_ZC_DepositListener listener;
	/**
	 * Same tag value as the billing dialog, so both log under one tag.
	 */
	public static final String TAG = "ZME_ZC_Dialog";

	// ===========================================================
	// Constructors
	// ===========================================================

	public ZME_ZC_D_Dialog(Context context, String url,
			ZME_ZC_DepositListener listener, LanguageEnum languageEnum) {
		super(context, url, languageEnum);
		super.webViewClient = new DepositWebClient(context);
		super.url = url;
		this.listener = listener;
	}

	public ZME_ZC_D_Dialog(Context context, String url,
			ZME_ZC_DepositListener listener, boolean useMargins, LanguageEnum languageEnum) {
		super(context, url, useMargins, languageEnum);
		super.webViewClient = new DepositWebClient(context);
		super.url = url;
		this.listener = listener;
	}

	// ===========================================================
	// Nested Classes
	// ===========================================================
	final class DepositWebClient extends WebViewClient {

		private Context context;
		private long pageStartTime = 0l;

		public DepositWebClient(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			Log.d(TAG, "shouldOverrideUrlLoading " + strUrl);
			// Case is ignored because both strings are lowercased before the prefix test.
			if (strUrl.toLowerCase().startsWith("zmCredits://deposit".toLowerCase())) {
				if (listener != null) {
					listener.onDepositComplete();
				}
				dismiss();
				return true;
			}
			else if (strUrl.toLowerCase().startsWith("zmCredits://smsdeposit".toLowerCase())) {
				// Phone and body come from the URL hash, with empty strings when absent. Returning
				// true keeps the WebView from loading the custom scheme; the dialog stays open.
				Bundle params = UrlUtils.parseHashUrl(strUrl);

				String strPhone = params.getString("phone");
				if (strPhone == null) strPhone = "";
				String strSms = params.getString("sms");
				if (strSms == null) strSms = "";
				ZC_ZCredits.composeSMS(context, strPhone, strSms);
				return true;
			}

			// touch?
			if (strUrl.contains("touch")) {
				// Unlike the billing dialog, a "touch" URL closes this dialog, yet false still
				// lets the WebView start loading it.
				dismiss();
				return false;
			}
			else if (strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
				return false;
			}
			// Non-http URLs that match nothing above are blocked.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (listener != null) {
				// Each load error is reported once, and the dialog is closed.
				listener.onError(new ZME_DialogError(description, errorCode, failingUrl));
			}
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);

			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Example: 250 ms elapsed is logged as "0.25000" secs.
			long delta = System.currentTimeMillis() - pageStartTime;
			double deltaInSecs = (delta / 1000.0);

			NumberFormat df = new DecimalFormat("#0.00000");
			String secsStr = df.format(deltaInSecs);
			Log.d(TAG, "Webview finished URL: " + url + " in " + secsStr + " secs");
			super.onPageFinished(view, url);

			loadingDialog.dismiss();
		}

		@Override  
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Certificate errors cancel the load.
			handler.cancel() ;
		}
	}
}
