package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.zing.Harness;
import com.android.zing.ZME_Base;
import com.android.zing.ZME_Config;
import com.android.zing.ZME_IR;
import com.android.zing.ZME_RequestMethodEnum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Jobs 17 to 20: usage hits, the install referrer, device and package ids, the receiver's end. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	/**
	 * Points the hits at the stand-in, builds the tracking singletons anew for this test's
	 * application, and reports a network before the first hit is queued.
	 */
	@Before
	public void setUp() throws Exception {
		server = Harness.server();
		set(HitBuilder.class, null, "baseUrl", server.url.substring(0, server.url.length() - 1));
		set(ZmeManager.class, null, "instance", null);
		set(HitDispatcher.class, null, "instance", null);
		// finalizeUnregistersTheConnectivityReceiver expects exactly one ConnectivityReceiver
		// registered by the end of this setup.
		ZmeManager.getInstance(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.await("the receiver", () -> true);
	}

	/**
	 * Works on private fields too; owner is null for the static fields this class sets.
	 */
	private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** The hits of this app that reached the collector, once there are count of them. */
	private List<Map<String, String>> awaitHits(String appname, int count) throws InterruptedException {
		// saved returns the server's live list, which its handler thread appends to, so each poll
		// copies it before filtering by appname and rebuilds hits from scratch; the result may
		// hold more than count hits.
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		Harness.await(count + " hits", () -> {
			hits.clear();
			for (Map<String, String> hit : new ArrayList<Map<String, String>>(server.saved("mzt/h"))) {
				if (appname.equals(hit.get("appname"))) {
					hits.add(hit);
				}
			}
			return hits.size() >= count;
		});
		return hits;
	}

	@Test
	public void hitsAreSignedSentAndThrottled() throws Exception {
		int closed = Harness.closedPort();
		try {
			// The request to a port with no listener is expected to be refused and its IOException
			// is ignored; the hits below must still arrive afterwards.
			HttpRequester.getInstance().request("http://127.0.0.1:" + closed + "/", ZME_RequestMethodEnum.POST, new HashMap<String, String>(), false);
		} catch (IOException refused) {
		}
		ZmeManager manager = ZmeManager.getInstance(app);
		// Three calls yield the two hits awaited: the plain send with tok (act 1), then the
		// secondary action (act 2), so the plain send with dropped must produce no hit between
		// them.
		manager.send(app, "hits-app", "tok");
		manager.send(app, "hits-app", "dropped");
		manager.sendWithAction(app, "hits-app", "tok", ZmeManager.secondaryAction, true);
		List<Map<String, String>> hits = awaitHits("hits-app", 2);
		assertEquals("1", hits.get(0).get("act"));
		assertEquals(EncryptorProvider.getEncryptor("1").encrypt("hits-app", "tok"), hits.get(0).get("at"));
		// mzt is the stored device id that readImei returns.
		assertEquals(ZmeTracker.readImei(app), hits.get(0).get("mzt"));
		assertEquals("2", hits.get(1).get("act"));
		assertEquals(hits.get(0).get("at"), hits.get(1).get("at"));
	}

	@Test
	public void installReferrerIsStoredEncryptedAndPinged() throws Exception {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop");
		ZME_Config config = Harness.config();
		config.mAppname = "ir-app";
		// ir_onreceive stores 1| followed by encrypt("IR", referrer) from encryptor 1;
		// ZME_IR.getir and the zme-ir preference must both give that string, and a hit with act 69
		// carries it to the collector.
		new ZME_Base(config).ir_onreceive(app, referrer);
		String ir = "1|" + EncryptorProvider.getEncryptor("1").encrypt("IR", "utm_source=shop");
		assertEquals(ir, ZME_IR.getir(app));
		assertEquals(ir, app.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-ir", null));
		Map<String, String> ping = awaitHits("ir-app", 1).get(0);
		assertEquals("69", ping.get("act"));
		assertEquals(ir, ping.get("ir"));

		// The referrer intent sent to this package must reach the install receiver, checked only
		// through its log line containing the referrer.
		app.sendBroadcast(referrer.setPackage(app.getPackageName()));
		Harness.await("the install receiver", () -> !ShadowLog.getLogsForTag("ZME_InstallReceiver").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("ZME_InstallReceiver").get(0).msg.contains("utm_source=shop"));
	}

	@Test
	public void deviceAndPackageIdsPersistAndTravel() throws Exception {
		String id = ZmeTracker.readImei(app);
		// The device id starts with 1| and is longer than 20 characters; a second read gives the
		// same value, also kept in the zme-pi-1 preference.
		assertTrue(id.startsWith("1|") && id.length() > 20);
		assertEquals(id, ZmeTracker.readImei(app));
		assertEquals(id, app.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-pi-1", null));
		// The package parameter is encrypt("demoapp", package name) from encryptor 1.
		String pk = AppUtils.getPackageParam("demoapp", app);
		assertEquals(EncryptorProvider.getEncryptor("1").encrypt("demoapp", app.getPackageName()), pk);

		ZME_Base base = new ZME_Base(Harness.config());
		// The result of isSessionValid is ignored; after the call the base's package parameter and
		// mzt must equal the values read above.
		base.isSessionValid(app);
		assertEquals(pk, base.getsPk());
		assertEquals(id, base.getMzt());
	}

	@Test
	public void finalizeUnregistersTheConnectivityReceiver() throws Exception {
		// Robolectric gives each test a new application, so the only ConnectivityReceiver counted
		// is the one present after setUp, and the static finalize must remove it.
		assertEquals(1, connectivityReceivers());
		ZME_Base.finalize(app);
		assertEquals(0, connectivityReceivers());
	}

	private int connectivityReceivers() {
		int count = 0;
		for (ShadowApplication.Wrapper each : shadowOf(app).getRegisteredReceivers()) {
			count += each.broadcastReceiver instanceof ConnectivityReceiver ? 1 : 0;
		}
		return count;
	}
}
