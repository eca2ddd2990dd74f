/*
 * Shows a web page in a dialog and turns the page's navigations to zmConnect URLs into calls on a
 * ZME_DialogListener. Each constructor sets a DialogWebClient on the BaseDialog fields, so page
 * events from the WebView go through that inner client. The client shares the outer listener and
 * closes the outer dialog. A success URL leads to onComplete or onZmeError, a cancel URL or the
 * back key leads to onCancel, load errors lead to onError, and market links open in another
 * activity.
 */
package com.android.zing.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;
import com.android.zing.lang.LanguageEnum;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import unnamed.BaseDialog;
import unnamed.UrlUtils;

public class ZME_Dialog extends BaseDialog{

	// ===========================================================
	// Fields
	// ===========================================================
	private ZME_DialogListener listener;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ZME_Dialog(Context context, String url,
			ZME_DialogListener listener, LanguageEnum languageEnum) {
		super(context, url, languageEnum);
		// Runs after the super constructor and replaces the base dialog's web client with this
		// class's client. Both constructors differ only in passing useMargins up.
		super.webViewClient = new DialogWebClient(context);
		super.url = url;
		// May be null; most callbacks below check it first.
		this.listener = listener;
	}

	public ZME_Dialog(Context context, String url,
			ZME_DialogListener listener, boolean useMargins, LanguageEnum languageEnum) {
		super(context, url, useMargins, languageEnum);
		super.webViewClient = new DialogWebClient(context);
		super.url = url;
		this.listener = listener;
	}

	// ===========================================================
	// Public methods
	// ===========================================================
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The listener is told after the base back handling has run.
		if (listener != null)
			listener.onCancel();
	}

	// ===========================================================
	// Nested Classes
	// ===========================================================
	final class DialogWebClient extends WebViewClient {

		private Context context;
		/**
		 * Written in onPageStarted and read in onPageFinished only for the timing log; it is 0
		 * until the first page start.
		 */
		private long pageStartTime = 0l;

		public DialogWebClient(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			Log.d("ZME_BaseDialog", "shouldOverrideUrlLoading " + strUrl);
			if (strUrl.toLowerCase().startsWith("zmConnect://success".toLowerCase())) {
				Bundle values = UrlUtils.parseUrl(strUrl);
				Log.d("ZME_BaseDialog", "after parse URL : " + values.toString());
				String error = values.getString("error");
				// A non-null "code" counts as success, and the whole parsed Bundle goes to
				// onComplete. Otherwise the "error" value, which may be null, is wrapped in a
				// ZME_Error.
				if( values.getString("code") != null )
				{
					if (listener != null) {
						listener.onComplete(values);
					}
				}
				else{
					if (listener != null) {
						ZME_Error msg = new ZME_Error(error);
						listener.onZmeError(msg);
					}
				}
				// Returning true keeps the WebView from loading the custom scheme; the dialog
				// closes after either callback.
				dismiss();
				return true;
			}
			// CANCEL
			else if (strUrl.toLowerCase().startsWith("zmConnect://cancel".toLowerCase())) {
				if (listener != null) {
					listener.onCancel();
				}
				dismiss();
				return true;
			}

			// touch?
			if (strUrl.contains("touch")) {
				// Any URL containing this substring, whatever its scheme, is loaded by the
				// WebView.
				return false;
			}

			// google play
			else if (strUrl.startsWith("market://")) {
				// With a null context nothing starts, yet true is still returned, so the WebView
				// never loads the market URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				try {
					if (context != null)
					{
						context.startActivity(intent);
					}
				} catch (Exception e) {
					listener.onZmeError(new ZME_Error("Can not call google playstore"));
				}
				return true;
			}
			// Any other URL, http and https included, is loaded by the WebView itself.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("ZME_BaseDialog", "onReceivedError with errorCode: " + errorCode);
			Log.d("ZME_BaseDialog", "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);

			listener.onError(new ZME_DialogError(description, errorCode, failingUrl));
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ZME_BaseDialog", "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);

			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Example: a start at 1000 ms and a finish at 2234 ms gives delta 1234, or 1.234 s,
			// which is logged as "1.23400" because the pattern keeps five decimals.
			long delta = System.currentTimeMillis() - pageStartTime;
			double deltaInSecs = (delta / 1000.0);

			NumberFormat df = new DecimalFormat("#0.00000");
			String secsStr = df.format(deltaInSecs);
			Log.d("ZME_BaseDialog", "Webview finished URL: " + url + " in " + secsStr + " secs");
			super.onPageFinished(view, url);

			loadingDialog.dismiss();
		}

		@Override  
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel() ;
		}
	}
}
