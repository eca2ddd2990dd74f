/*
 * Hosts a wallet web page in a dialog and maps its zmCredits navigations onto a
 * ZME_ZC_BillingListener. A BillingWebClient, set by each constructor, parses success and failed
 * URLs into completion, cancel, no-money or error callbacks and then dismisses the dialog. An
 * smsdeposit URL opens an SMS composer and leaves the dialog open. The client and a key listener
 * share the zingMePageLoaded flag: page loads clear and set it, and while it is set the back key
 * is passed to the page's JavaScript instead of the dialog.
 */
package com.android.zing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.lang.LanguageEnum;
import com.android.zingcredits.ZC_ZCredits;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import unnamed.BaseDialog;
import unnamed.UrlUtils;

public class ZME_ZC_B_Dialog extends BaseDialog {

	// ===========================================================
	// Fields
	// ===========================================================
	private ZME_ZC_BillingListener listener;
	/**
	 * Cleared at every page start and set only when a finished page's title contains the wallet
	 * title text; it gates back-key handling.
	 */
	private boolean zingMePageLoaded = false;
	public static final String TAG = "ZME_ZC_Dialog";

	// ===========================================================
	// Constructors
	// ===========================================================

	public ZME_ZC_B_Dialog(Context context, String url,
			ZME_ZC_BillingListener listener, LanguageEnum languageEnum) {
		super(context, url, languageEnum);
		super.webViewClient = new BillingWebClient(context);
		super.url = url;
		this.listener = listener;
		// While the flag is false, returning false leaves the back key to the dialog's default
		// handling.
		super.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (!zingMePageLoaded) return false;
				return callZingMeBackPressed(keyCode, event);
			}
		});
	}

	public ZME_ZC_B_Dialog(Context context, String url,
			ZME_ZC_BillingListener listener, boolean useMargins, LanguageEnum languageEnum) {
		super(context, url, useMargins, languageEnum);
		super.webViewClient = new BillingWebClient(context);
		super.url = url;
		this.listener = listener;
		super.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (!zingMePageLoaded) return false;
				return callZingMeBackPressed(keyCode, event);
			}
		});
	}

	// ===========================================================
	// Private methods
	// ===========================================================
	// Lets the wallet page handle a released back key itself
	private boolean callZingMeBackPressed(int keyCode, KeyEvent event) {
		// Only the release of an uncanceled back key is consumed. The key-down event and every
		// other key return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			loadUrl("javascript:callbackWhenBacked();");
			return true;
		}
		return false;
	}

	// ===========================================================
	// Nested Classes
	// ===========================================================
	final class BillingWebClient extends WebViewClient {

		private Context context;
		private long pageStartTime = 0l;

		public BillingWebClient(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			Log.d(TAG, "shouldOverrideUrlLoading " + strUrl);
			// The match ignores case because both sides are lowercased.
			if (strUrl.toLowerCase().startsWith("zmCredits://success".toLowerCase())) {
				Bundle values = UrlUtils.parseCreditsUrl(strUrl);
				Log.d(TAG, "after parse URL : " + values.toString());
				String ret = values.getString("ret");
				String state = values.getString("state");
				// A missing "ret" still counts as completion and is reported as an empty string;
				// state passes through as parsed, possibly null.
				if( ret != null )
				{
					if (listener != null) {
						listener.onZingCreditsComplete(ret, state);
					}
				}
				else{
					if (listener != null) {
						listener.onZingCreditsComplete("", state);
					}
				}
				dismiss();
				return true;
			}
			// FAILED
			else if (strUrl.toLowerCase().startsWith("zmCredits://failed".toLowerCase())) {
				Bundle values = UrlUtils.parseCreditsUrl(strUrl);
				Log.d(TAG, "after parse URL : " + values.toString());
				String state = values.getString("state");
				String ret = values.getString("ret");
				// Comparing from the literal keeps a null ret safe: it reaches the final branch as
				// onZingCreditsError(null, "Unknown Error"). Example: "-3" reports no money and
				// "-5" an already processed transaction.
				if( "-1".equals(ret))
				{
					listener.onZingCreditsCancel(state);
				}
				else if ("-3".equals(ret))
				{
					listener.onZingCreditsNoEnoughMoney("Not enough money in ZingCredits");
				}
				else if ("-2".equals(ret))
				{
					listener.onZingCreditsError(ret, "Data encoded not valid or was expired");
				}
				else if ("-4".equals(ret))
				{
					listener.onZingCreditsError(ret, "You are doing invalid transaction, you're not user login in sdk");
				}
				else if ("-5".equals(ret))
				{
					listener.onZingCreditsError(ret, "This transaction was processed");
				}
				else if ("-2".equals(ret))
				{
					listener.onZingCreditsError(ret, "Data encoded not valid or was expired");
				}
				else 
				{
					listener.onZingCreditsError(ret, "Unknown Error");
				}
				// The dialog closes whatever code was sent.
				dismiss();
				return true;
			}
			else if (strUrl.toLowerCase().startsWith("zmCredits://smsdeposit".toLowerCase())) {
				// Missing phone or sms values become empty strings. The dialog stays open.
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
				return false;
			}
			else if (strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
				return false;
			}
			// Any URL left over here, such as a mailto link, is swallowed and not loaded.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (listener != null) {
				listener.onError(new ZME_DialogError(description, errorCode, failingUrl));
			}
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			zingMePageLoaded = false;
			Log.d(TAG, "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);

			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The title is read after the load, so the flag reflects only the page that just
			// finished.
			if (view.getTitle() != null && view.getTitle().indexOf("V\u00ed Zing Me") >= 0) {
				zingMePageLoaded = true;
			}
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
			// Any certificate error cancels the load.
			handler.cancel() ;
		}
	}
}
