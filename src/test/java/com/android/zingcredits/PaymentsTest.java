package com.android.zingcredits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.zing.Harness;
import com.android.zing.ZME_Base;
import com.android.zing.dialog.ZME_ZC_B_Dialog;
import com.android.zing.dialog.ZME_ZC_D_Dialog;
import com.android.zing.dialog.ZME_ZC_H_Dialog;
import com.android.zing.lang.LanguageEnum;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import unnamed.BaseDialog;
import unnamed.EnglishText;
import unnamed.UrlUtils;

/** Jobs 12 to 16: bills, deposits, history, SMS deposits and test data. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	private Activity activity;
	private StandInServer server;
	private ZC_ZCredits credits;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		server = Harness.server();
		ZC_ZCredits.devBaseUrl = ZC_ZCredits.devRedirectUrl = server.url.substring(0, server.url.length() - 1);
		credits = new ZC_ZCredits(Harness.signedIn(activity, 1), ZC_Environment.DEVELOPMENT);
	}

	/**
	 * Fails the test unless the request opened a billing dialog and Harness.play reported success;
	 * callers read the outcome from the returned Recorder.
	 */
	private Harness.Recorder bill(String data) throws Exception {
		Harness.Recorder listener = new Harness.Recorder();
		credits.requestBill(activity, "app-7", data, "st", listener);
		BaseDialog dialog = Harness.dialog();
		assertTrue(dialog instanceof ZME_ZC_B_Dialog);
		assertTrue(Harness.play(dialog));
		return listener;
	}

	@Test
	public void billIsUnpaidUntilCreditedThenCancelledOrRefused() throws Exception {
		Harness.Recorder listener = bill(credits.genDataForTestOnly());
		String url = Harness.loadedUrl(Harness.dialog());
		assertTrue(url, url.startsWith(server.url + "requestform/n?") && url.contains("appname=demoapp") && url.contains("type=user_agent"));
		assertEquals("[onZingCreditsNoEnoughMoney]", listener.got.keySet().toString());

		server.credit(1, 5);
		assertTrue(((String) bill(credits.genDataForTestOnly()).got.get("onZingCreditsComplete")).matches("\\d+ st"));
		assertEquals(4, server.balance(1));

		server.userCancels = true;
		assertEquals("st", bill(credits.genDataForTestOnly()).got.get("onZingCreditsCancel"));
		server.userCancels = false;
		assertEquals("-2 Data encoded not valid or was expired", bill("forged").got.get("onZingCreditsError"));
		assertEquals(4, server.balance(1));
	}

	@Test
	public void billNeedsSessionAndInternet() throws Exception {
		// A logged-out base makes requestBill return with neither dialog nor alert, whereas a
		// missing INTERNET permission below still opens no dialog but shows the requireInternet
		// alert.
		ZME_Base signedOut = Harness.base(Harness.config());
		signedOut.logout(activity);
		new ZC_ZCredits(signedOut, ZC_Environment.DEVELOPMENT).requestBill(activity, "app-7", "d", "st", new Harness.Recorder());
		assertNull(Harness.dialog());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		credits.requestBill(activity, "app-7", "d", "st", new Harness.Recorder());
		assertNull(Harness.dialog());
		assertEquals(new EnglishText().requireInternet, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backKeyGoesToTheWalletPage() throws Exception {
		credits.requestBill(activity, "app-7", "d", "st", new Harness.Recorder());
		BaseDialog dialog = Harness.dialog();
		WebView webView = Harness.webView(dialog);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Right after the billing page finishes loading, the back key is not consumed and
		// dispatchKeyEvent returns false.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Harness.loadedUrl(dialog));
		assertFalse(dialog.dispatchKeyEvent(back));

		// Robolectric's WebView gives the URL it loaded last as its title.
		webView.loadUrl(server.url + "wallet#" + walletTitle());
		// Once a page whose title carries the wallet title has finished, back is consumed and the
		// dialog loads its callbackWhenBacked script into the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Harness.loadedUrl(dialog));
		assertTrue(dialog.dispatchKeyEvent(back));
		assertEquals("javascript:callbackWhenBacked();", Harness.loadedUrl(dialog));
	}

	/** The title the billing dialog looks for, read from its own class. */
	private static String walletTitle() throws Exception {
		// Class files keep string constants in modified UTF-8, which encodes í as UTF-8 does, so
		// decoding the bytes as UTF-8 lets the pattern find the literal; the title must be Ví
		// followed only by printable ASCII, space to tilde, for the whole of it to match.
		try (InputStream in = ZME_ZC_B_Dialog.class.getResourceAsStream("ZME_ZC_B_Dialog$BillingWebClient.class")) {
			Matcher title = Pattern.compile("V\u00ed [ -~]+").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(title.find());
			return title.group();
		}
	}

	@Test
	public void depositCompletes() throws Exception {
		Harness.Recorder listener = new Harness.Recorder();
		credits.requestDeposit(activity, "app-7", listener);
		assertTrue(Harness.dialog() instanceof ZME_ZC_D_Dialog);
		assertTrue(Harness.loadedUrl(Harness.dialog()).contains("url_redirect=zmCredits%3A%2F%2Fdeposit"));
		Harness.play(Harness.dialog());
		assertTrue(listener.got.containsKey("onDepositComplete"));
	}

	@Test
	public void historyCompletes() throws Exception {
		Harness.Recorder listener = new Harness.Recorder();
		credits.showHistory(activity, "app-7", listener);
		assertTrue(Harness.dialog() instanceof ZME_ZC_H_Dialog);
		Harness.play(Harness.dialog());
		assertTrue(listener.got.containsKey("onViewComplete"));
	}

	@Test
	public void smsDepositStartsSmsIntent() throws Exception {
		credits.showHistory(activity, "app-7", new Harness.Recorder());
		BaseDialog dialog = Harness.dialog();
		// The smsdeposit link starts an SMS view intent addressed to the phone from its fragment,
		// with the percent-encoded body decoded, and the same dialog stays current.
		assertTrue(Harness.open(dialog, "zmcredits://smsdeposit#phone=8088&sms=nap%2010"));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("8088", sms.getStringExtra("address"));
		assertEquals("nap 10", sms.getStringExtra("sms_body"));
		assertSame(dialog, Harness.dialog());
	}

	@Test
	public void dialogsWithoutListenerCloseOnPageError() {
		// Both dialogs get a null listener; a host-lookup error (-2,
		// WebViewClient.ERROR_HOST_LOOKUP) must still dismiss each one.
		for (BaseDialog dialog : new BaseDialog[] { new ZME_ZC_D_Dialog(activity, "http://x/", null, LanguageEnum.EN),
				new ZME_ZC_H_Dialog(activity, "http://x/", null, LanguageEnum.EN) }) {
			dialog.show();
			WebView webView = Harness.webView(dialog);
			shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://x/");
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void testDataComesFromTheServer() throws Exception {
		assertTrue(credits.genDataForTestOnly().startsWith("bill-"));
	}

	@Test
	public void creditsUrlRules() {
		// parseCreditsUrl takes state from the query and ret from the first fragment only: #123
		// gives "123", #b#c gives "b", and no fragment gives an empty string, not null.
		Bundle success = UrlUtils.parseCreditsUrl("zmcredits://success?state=s1#123");
		assertEquals("s1", success.getString("state"));
		assertEquals("123", success.getString("ret"));
		assertEquals("b", UrlUtils.parseCreditsUrl("zmcredits://failed#b#c").getString("ret"));
		assertEquals("", UrlUtils.parseCreditsUrl("zmcredits://failed?state=s").getString("ret"));
		// parseHashUrl accepts the mixed-case scheme, reads parameters from the fragment only, so
		// the query's x is dropped, and decodes them, with the sms value lowercased: Hi%20You
		// becomes "hi you".
		Bundle hash = UrlUtils.parseHashUrl("zmCredits://smsdeposit?x=1#phone=12&sms=Hi%20You");
		assertEquals("12", hash.getString("phone"));
		assertEquals("hi you", hash.getString("sms"));
		assertFalse(hash.containsKey("x"));
	}
}
