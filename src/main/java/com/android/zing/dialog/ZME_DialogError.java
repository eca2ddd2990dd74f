/*
 * Immutable carrier for a WebView load failure: the message goes to Throwable, and the code and
 * URL go into private fields read through getters.
 */
package com.android.zing.dialog;

/**
 * A page that a dialog's WebView failed to load: the WebView's description, error code and the
 * failing URL.
 */
public class ZME_DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	private String failingUrl;

	public ZME_DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
}
