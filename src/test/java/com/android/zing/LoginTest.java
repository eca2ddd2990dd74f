package com.android.zing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.StandInServer;
import unnamed.BaseDialog;
import unnamed.EnglishText;

/** Jobs 2, 3 and 5: login through the web dialog and through the sign-on app, the generic dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Activity activity;
	private final Harness.Recorder listener = new Harness.Recorder();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted up front because the last test shows that without INTERNET, ZME_Base shows an
		// alert instead of a dialog.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	private BaseDialog awaitDialog() throws InterruptedException {
		// Waiting instead of reading once allows for a dialog that is shown after authorize
		// returns.
		Harness.await("the login dialog", () -> Harness.dialog() != null);
		return Harness.dialog();
	}

	@Test
	public void webDialogLoginStoresTokenAndStoredCodeNeedsNoDialog() throws Throwable {
		ZME_Base base = Harness.base(Harness.config());
		base.authorize(activity, new String[] { "email" }, "s1", listener);
		BaseDialog dialog = awaitDialog();
		String url = Harness.loadedUrl(dialog);
		assertTrue(url, url.startsWith(Harness.server().url + "oauth2/authorize?"));
		// Each fragment is checked separately because the query's parameter order is not fixed;
		// ots and osig show the URL is signed, and lang=EN comes from Harness.config.
		for (String part : new String[] { "client_id=key-1", "type=user_agent", "state=s1", "scope=email", "lang=EN", "display=touch", "ots=", "osig=" }) {
			assertTrue(part + " in " + url, url.contains(part));
		}
		assertTrue(Harness.play(dialog));
		Bundle values = (Bundle) listener.await("onComplete");
		assertEquals("s1", values.getString("state"));
		assertTrue(base.getAccessToken().startsWith("token-1-"));
		assertTrue(base.getAuthorizationCode().startsWith("code-"));
		assertTrue(base.isSessionValid(activity));

		// A second base given the first login's code completes with no new dialog: assertSame
		// shows the last shown dialog is still the first one, so the code was exchanged directly.
		Harness.Recorder second = new Harness.Recorder();
		ZME_Base again = Harness.base(Harness.config());
		again.setAuthorizationCode(activity, base.getAuthorizationCode());
		again.authorize(activity, "s2", second);
		assertEquals("s2", ((Bundle) second.await("onComplete")).getString("state"));
		assertTrue(again.getAccessToken().startsWith("token-1-"));
		assertSame(dialog, Harness.dialog());

		Harness.Recorder stale = new Harness.Recorder();
		ZME_Base expired = Harness.base(Harness.config());
		expired.setAuthorizationCode(activity, "code-revoked");
		expired.authorize(activity, "s3", stale);
		Harness.await("a fresh login dialog", () -> Harness.dialog() != dialog);
		assertTrue(Harness.play(Harness.dialog()));
		assertEquals("s3", ((Bundle) stale.await("onComplete")).getString("state"));
		assertTrue(stale.events.toString(), !stale.got.containsKey("onZmeError"));
		// Ends only when no thread is running code of a ZME_Base nested or anonymous class, so
		// background login work does not outlive the test.
		Harness.await("the login threads to end", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(ZME_Base.class.getName() + "$"))));
	}

	@Test
	public void webDialogCancelMissingCodeAndPageError() throws Throwable {
		ZME_Base base = Harness.base(Harness.config());
		base.authorize(activity, "s", listener);
		BaseDialog dialog = awaitDialog();
		assertTrue(Harness.open(dialog, "zmconnect://cancel"));
		listener.await("onCancel");
		assertNull(base.getAccessToken());

		ZME_Config stranger = Harness.config();
		stranger.mApiKey = "unknown";
		Harness.base(stranger).authorize(activity, "s", listener);
		Harness.await("a second dialog", () -> Harness.dialog() != dialog);
		Harness.play(Harness.dialog());
		assertEquals("unknown_client", ((ZME_Error) listener.await("onZmeError")).getMessage());

		base.authorize(activity, "s", listener);
		Harness.await("a third dialog", () -> Harness.dialog() != dialog);
		WebView webView = Harness.webView(Harness.dialog());
		// Simulates a failed page load; error code -2, the description and the URL must all reach
		// onError unchanged.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://x/");
		ZME_DialogError error = (ZME_DialogError) listener.await("onError");
		assertEquals("host lookup", error.getMessage());
		assertEquals(-2, error.getErrorCode());
		assertEquals("http://x/", error.getFailingUrl());

		Harness.Recorder mixed = new Harness.Recorder();
		new ZME_Dialog(activity, "http://x/", mixed, LanguageEnum.EN).show();
		assertTrue(Harness.open(Harness.dialog(), "zmConnect://success?code=abc&state=s1"));
		assertEquals("abc", ((Bundle) mixed.got.get("onComplete")).getString("code"));
		Harness.Recorder percent = new Harness.Recorder();
		new ZME_Dialog(activity, "http://x/", percent, LanguageEnum.EN).show();
		// A lone % at the end of the query is not a valid URL escape, and the dialog reports this
		// as onZmeError instead of throwing.
		assertTrue(Harness.open(Harness.dialog(), "zmconnect://success?code=abc&state=100%"));
		assertTrue(percent.events.toString(), percent.got.containsKey("onZmeError"));

		int closed = Harness.closedPort();
		Harness.Recorder unreachable = new Harness.Recorder();
		ZME_Base offline = Harness.base(Harness.config());
		ZME_Base.DIALOG_BASE_URL = "http://127.0.0.1:" + closed + "/";
		offline.authorize(activity, "s", unreachable);
		unreachable.await("onZmeError");
		ZME_Base.DIALOG_BASE_URL = Harness.server().url;
	}

	@Test
	public void signOnAppLogin() throws Throwable {
		StandInServer server = Harness.server();
		ZME_Base base = Harness.base(Harness.config());
		// With a valid stored session, authorizeWithSSO completes before it returns, since got is
		// read here without waiting.
		base.setAccessToken(activity, server.tokenFor(2));
		base.setAccessExpiresIn(activity, 3600L);
		base.authorizeWithSSO(activity, "valid", listener);
		assertEquals("valid", ((Bundle) listener.got.get("onComplete")).getString("state"));

		// After logout and with no active network, authorizeWithSSO only shows a toast with the
		// English no-Internet text and calls no listener method.
		base.logout(activity);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Harness.Recorder offline = new Harness.Recorder();
		Harness.base(Harness.config()).authorizeWithSSO(activity, "s", offline);
		assertEquals(new EnglishText().requireInternet, ShadowToast.getTextOfLatestToast());
		assertTrue(offline.events.isEmpty());
		// The saved network info is put back so the following steps are online.
		shadowOf(cm).setActiveNetworkInfo(online);

		// A package with the sign-on app's name makes authorizeWithSSO start that app's delegate
		// activity for a result, using ZINGME_APP_SSO_CODE as the request code.
		PackageInfo app = new PackageInfo();
		app.packageName = StandInServer.SIGN_ON_PACKAGE;
		shadowOf(activity.getPackageManager()).installPackage(app);
		Harness.Recorder sso = new Harness.Recorder();
		ZME_Base signOn = Harness.base(Harness.config());
		signOn.authorizeWithSSO(activity, "s3", sso);
		Harness.await("the sign-on app", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ZME_Base.ZINGME_APP_SSO_CODE, started.requestCode);
		assertEquals(StandInServer.SIGN_ON_PACKAGE + ".activity.DelegateApplicationActivity", started.intent.getComponent().getClassName());
		Intent answer = new Intent().putExtra("uid", "3").putExtra("session", server.openSession(3));
		signOn.authorizeCallback(activity, ZME_Base.ZINGME_APP_SSO_CODE, Activity.RESULT_OK, answer);
		assertEquals("s3", ((Bundle) sso.await("onComplete")).getString("state"));
		assertTrue(signOn.getAccessToken().startsWith("token-3-"));
		assertTrue(signOn.getAuthorizationCode().startsWith("code-"));

		signOn.logout(activity);
		// A cancelled sign-on result falls back to the web login dialog's authorize URL.
		signOn.authorizeCallback(activity, ZME_Base.ZINGME_APP_SSO_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(Harness.loadedUrl(awaitDialog()).contains("oauth2/authorize?"));

		// An unknown API key makes authorizeWithSSO open a new dialog even though the sign-on
		// package is still installed.
		BaseDialog before = Harness.dialog();
		ZME_Config withoutSignOn = Harness.config();
		withoutSignOn.mApiKey = "unknown";
		Harness.base(withoutSignOn).authorizeWithSSO(activity, "s", new Harness.Recorder());
		Harness.await("the dialog when sign-on is off", () -> Harness.dialog() != before);
	}

	@Test
	public void dialogNeedsInternetAndKeepsMarginsWhenNotFullscreen() throws Throwable {
		ZME_Config config = Harness.config();
		config.mFullscreen = false;
		ZME_Base base = Harness.base(config);
		// Without the INTERNET permission, dialog shows no web dialog, only an alert whose message
		// is the English no-Internet text.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		base.dialog(activity, "feed", new Bundle(), listener);
		assertNull(Harness.dialog());
		assertEquals(new EnglishText().requireInternet, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Bundle count = new Bundle();
		count.putInt("count", 5);
		// The feed dialog's URL is signed and carries the bundle's count=5, but unlike the login
		// URL it has no client_id.
		base.dialog(activity, "feed", count, listener);
		BaseDialog dialog = Harness.dialog();
		assertTrue(dialog instanceof ZME_Dialog);
		String url = Harness.loadedUrl(dialog);
		assertTrue(url, url.startsWith(Harness.server().url + "feed?") && url.contains("osig=") && url.contains("count=5") && !url.contains("client_id"));
		// With mFullscreen false, the WebView's container is narrower than the screen by 40 dp,
		// rounded; for example, at density 1.0 on a 480 px screen, 480 - (int)(40 + 0.5) = 440.
		ViewGroup.LayoutParams size = ((ViewGroup) Harness.webView(dialog).getParent()).getLayoutParams();
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(width - (int) (40 * activity.getResources().getDisplayMetrics().density + 0.5f), size.width);
	}
}
