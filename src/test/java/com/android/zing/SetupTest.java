/*
 * Robolectric tests of configuration and local state in ZME_Base: how the environment sets the
 * static base URLs, the language setting and its texts, key validation, the session kept in
 * SharedPreferences, exchanging a code for a token, and the ots/osig request signature. Fresh
 * ZME_Base instances show that state is read back from storage instead of being held per instance.
 */
package com.android.zing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;


import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import unnamed.ChineseText;
import unnamed.VietnameseText;

/** Jobs 1, 4 and 6: configuration, the stored session, request signing. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void configureSetsUrlsLanguageAndRefusesEmptyKeys() {
		ZME_Config config = Harness.config();
		config.mEnv = ZME_Environment.PRODUCTION;
		ZME_Base base = new ZME_Base(config);
		assertEquals(Harness.APP, base.getAppname());
		assertTrue(ZME_Base.DIALOG_BASE_URL.startsWith("https://oauth"));
		assertEquals(ZME_Base.GRAPH_BASE_URL, ZME_Base.SOCIAL_BASE_URL);
		assertEquals("https://" + ZME_Base.GRAPH_BASE_URL.substring(8), ZME_Base.PHOTOUPLOAD_BASE_URL);
		assertEquals(LanguageEnum.EN, base.getCurrentLang());
		base.setLanguage(LanguageEnum.CN);
		assertEquals(LanguageEnum.CN, base.getCurrentLang());
		assertEquals(new VietnameseText().loading, MultiLanguage.getInstance().lang_loading(LanguageEnum.VI));
		assertEquals(new ChineseText().connecting, MultiLanguage.getInstance().lang_connectingZingMe(LanguageEnum.CN));

		// Another construction switches the shared static URLs back to development, where
		// SOCIAL_BASE_URL is empty.
		new ZME_Base(Harness.config());
		assertTrue(ZME_Base.DIALOG_BASE_URL.startsWith("https://dev-"));
		assertEquals("", ZME_Base.SOCIAL_BASE_URL);

		// An empty app name, a null API key or an empty secret each make the constructor throw
		// IllegalArgumentException.
		String[][] refused = { { "", "k", "s" }, { "a", null, "s" }, { "a", "k", "" } };
		for (String[] keys : refused) {
			assertThrows(IllegalArgumentException.class,
					() -> new ZME_Base(new ZME_Config(keys[0], keys[1], keys[2], ZME_Environment.DEVELOPMENT)));
		}
	}

	@Test
	public void sessionIsStoredReadBackExpiresAndLogsOut() throws Exception {
		ZME_Base base = Harness.base(Harness.config());
		base.setAccessToken(app, "t1");
		base.setAuthorizationCode(app, "c1");
		base.setAccessExpiresIn(app, 3600L);
		// The session is kept in the zme-sdk-1.0 preferences file under zme-at and zme-ac, so any
		// instance in the same app reads it back.
		SharedPreferences prefs = app.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		assertEquals("t1", prefs.getString("zme-at", null));
		assertEquals("c1", prefs.getString("zme-ac", null));

		ZME_Base again = Harness.base(Harness.config());
		assertTrue(again.isSessionValid(app));
		assertEquals("t1", again.getAccessToken());
		assertEquals(base.getAccessExpires(), again.getAccessExpires());

		again.logout(app);
		assertNull(prefs.getString("zme-at", null));
		assertNull(prefs.getString("zme-ac", null));
		// logout removes the token and code and stores -2 as the expiry, which a new base treats
		// as no valid session.
		assertEquals(-2, prefs.getLong("zme-ate", 0));
		assertFalse(Harness.base(Harness.config()).isSessionValid(app));

		base.setAccessToken(app, "t2");
		// An absolute expiry one second in the past makes the stored session invalid even though a
		// token is present.
		base.setAccessExpires(app, System.currentTimeMillis() - 1000);
		assertFalse(Harness.base(Harness.config()).isSessionValid(app));
	}

	@Test
	public void codeIsExchangedForToken() throws Throwable {
		StandInServer server = Harness.server();
		// Fetching the authorize page with redirects off gives a Location carrying code=; the
		// regex keeps the text after code= up to the next & or the end.
		HttpURLConnection page = (HttpURLConnection) new URL(server.url + "oauth2/authorize?client_id=" + Harness.KEY).openConnection();
		page.setInstanceFollowRedirects(false);
		String code = page.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");

		ZME_Base base = Harness.base(Harness.config());
		base.getAccessTokenFromCode(app, code, "s");
		// The exchange runs in the background, so the test waits for a positive expiry before
		// checking the token.
		Harness.await("token and expiry", () -> base.getAccessExpires() > 0);
		assertTrue(base.getAccessToken().startsWith("token-1-"));
		assertTrue(base.isSessionValid(app));
	}

	@Test
	public void signingAddsOtsAndMd5OfSortedPairs() throws Exception {
		ZME_Base base = Harness.base(Harness.config());
		Map<String, String> map = new HashMap<String, String>();
		map.put("b", "2");
		map.put("a", "1");
		map.put("osig", "old");
		// signMap replaces an existing osig and adds ots as a decimal number; with a=1, b=2 and
		// ots=T, osig must equal StandInServer.md5 of a=1b=2ots=T (keys sorted, osig left out).
		base.signMap(app, map);
		String osig = map.remove("osig");
		assertNotEquals("old", osig);
		assertTrue(map.get("ots").matches("\\d+"));
		assertEquals(StandInServer.md5("a=1b=2ots=" + map.get("ots")), osig);

		// signBundle does the same for a Bundle; the value é goes into the input as is, after ots
		// because o sorts before z.
		Bundle bundle = new Bundle();
		bundle.putString("z", "\u00e9");
		bundle.putString("osig", "old");
		base.signBundle(app, bundle);
		assertEquals(StandInServer.md5("ots=" + bundle.getString("ots") + "z=\u00e9"), bundle.getString("osig"));
	}
}
