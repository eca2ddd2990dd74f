package com.android.zing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import unnamed.BaseDialog;

/** What the tests share: the stand-in server, a ZME_Base pointed at it, and a listener that records. */
public final class Harness {
	public static final String APP = "demoapp";
	public static final String KEY = "key-1";
	public static final String SECRET = "secret-1";
	/**
	 * Created on first use and reused by every later test in the same JVM.
	 */
	private static StandInServer server;

	/**
	 * Synchronized so that concurrent first calls build only one server.
	 */
	public static synchronized StandInServer server() throws IOException {
		if (server == null) {
			server = new StandInServer(KEY, SECRET);
		}
		return server;
	}

	public static ZME_Config config() {
		ZME_Config config = new ZME_Config(APP, KEY, SECRET, ZME_Environment.DEVELOPMENT);
		config.lang = LanguageEnum.EN;
		return config;
	}

	/** A ZME_Base whose base URLs point at the stand-in. */
	public static ZME_Base base(ZME_Config config) throws IOException {
		ZME_Base base = new ZME_Base(config);
		ZME_Base.DIALOG_BASE_URL = ZME_Base.GRAPH_BASE_URL = ZME_Base.PHOTOUPLOAD_BASE_URL = ZME_Base.SOCIAL_BASE_URL = server().url;
		return base;
	}

	/** A ZME_Base with a valid session of this user. */
	public static ZME_Base signedIn(android.content.Context context, int uid) throws IOException {
		ZME_Base base = base(config());
		// Both the token and the expiry are set so that isSessionValid holds for the new base.
		base.setAccessToken(context, server().tokenFor(uid));
		base.setAccessExpiresIn(context, 3600L);
		return base;
	}

	/** A local port that nothing listens on. */
	public static int closedPort() throws IOException {
		// Binding port 0 lets the OS pick a free port; closing the socket on return leaves that
		// port unbound, so a later connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the main looper until done holds, for at most 20 seconds. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and idles the main looper each time so posted callbacks run. After 20
		// seconds the final assertTrue fails with a message such as "timed out waiting for the
		// login dialog".
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// The condition is checked once more so that a result arriving during the last sleep still
		// passes.
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/** The web dialog shown last, or null. */
	public static BaseDialog dialog() {
		// Keeps the last BaseDialog in the shown list, so a newer dialog replaces an older one;
		// tests compare the result against an older reference to detect that a new dialog
		// appeared.
		BaseDialog last = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof BaseDialog) {
				last = (BaseDialog) dialog;
			}
		}
		return last;
	}

	public static WebView webView(Dialog dialog) {
		// Breadth-first walk: each group's children are appended to views, and the loop re-reads
		// size on every pass. It returns the shallowest WebView, or null if the tree has none.
		List<View> views = new ArrayList<View>(Collections.singleton(dialog.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof WebView) {
				return (WebView) views.get(i);
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
				}
			}
		}
		return null;
	}

	public static String loadedUrl(Dialog dialog) {
		return shadowOf(webView(dialog)).getLastLoadedUrl();
	}

	/** Hands a URL to the dialog's WebViewClient, as its WebView would. */
	public static boolean open(Dialog dialog, String url) {
		return shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), url);
	}

	/** Plays the page's part: fetches the loaded URL from the stand-in and follows its redirect. */
	public static boolean play(Dialog dialog) throws IOException {
		// Redirects are not followed, so the Location header (where the page would send the
		// WebView) can be read and handed to the client; getHeaderField is what performs the
		// request.
		HttpURLConnection connection = (HttpURLConnection) new URL(loadedUrl(dialog)).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return open(dialog, location);
	}

	/** Records every callback it gets, by name, with its argument. */
	public static final class Recorder implements ZME_DialogListener, ZME_ASyncGraphAPI.RequestListener,
			ZME_ZC_BillingListener, ZME_ZC_DepositListener, ZME_ZC_HistoryListener {
		/**
		 * Synchronized because callbacks may arrive on worker threads while the test thread reads
		 * them.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * got keeps only the latest argument for each name, while events keeps every call in
		 * order, formatted as "name argument".
		 */
		public final Map<String, Object> got = Collections.synchronizedMap(new HashMap<String, Object>());

		private void record(String name, Object arg) {
			got.put(name, arg);
			events.add(name + " " + arg);
		}

		/**
		 * Waits until the named callback has fired at least once; the timeout message lists every
		 * event seen so far.
		 */
		public Object await(String name) throws InterruptedException {
			Harness.await(name + ", having " + events, () -> got.containsKey(name));
			return got.get(name);
		}

		/**
		 * Both onComplete overloads record under one key, so a test reads either the dialog's
		 * Bundle or the graph response from the same entry.
		 */
		public void onComplete(Bundle values) { record("onComplete", values); }
		public void onComplete(Object response) { record("onComplete", response); }
		public void onZmeError(ZME_Error e) { record("onZmeError", e); }
		public void onError(ZME_DialogError e) { record("onError", e); }
		public void onCancel() { record("onCancel", null); }
		public void onIOException(IOException e) { record("onIOException", e); }
		public void onFileNotFoundException(FileNotFoundException e) { record("onFileNotFoundException", e); }
		public void onProgressError(String message) { record("onProgressError", message); }
		public void onProgressStarted(long size) { record("onProgressStarted", size); }
		/**
		 * Returns 0 after recording; the upload test checks only the last recorded progress, 100.
		 */
		public int onProgress(int progress) { record("onProgress", progress); return 0; }
		public void onCancelUpload() { record("onCancelUpload", null); }
		public void onMalformedURLException(MalformedURLException e) { record("onMalformedURLException", e); }
		public void onProgressFinished() { record("onProgressFinished", null); }
		public void onNullPointerException(NullPointerException e) { record("onNullPointerException", e); }
		public void onHttpException(HttpException e) { record("onHttpException", e); }
		public void onJsonException(JSONException e) { record("onJsonException", e); }
		public void onZingCreditsCancel(String message) { record("onZingCreditsCancel", message); }
		public void onZingCreditsComplete(String transId, String state) { record("onZingCreditsComplete", transId + " " + state); }
		public void onZingCreditsError(String errorCode, String message) { record("onZingCreditsError", errorCode + " " + message); }
		public void onZingCreditsNoEnoughMoney(String message) { record("onZingCreditsNoEnoughMoney", message); }
		public void onDepositComplete() { record("onDepositComplete", null); }
		public void onViewComplete() { record("onViewComplete", null); }
	}
}
