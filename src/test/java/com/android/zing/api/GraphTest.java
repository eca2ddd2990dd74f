package com.android.zing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.android.zing.Harness;
import com.android.zing.ZME_Base;
import com.android.zing.ZME_Error;
import com.android.zing.multipart.MultipartEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Jobs 7 to 11: the graph API wrappers and their errors. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Harness.Recorder listener = new Harness.Recorder();
	private StandInServer server;
	private ZME_Base base;

	@Before
	public void setUp() throws Exception {
		server = Harness.server();
		// Every test starts with a stored session for uid 1, so requests carry a valid token.
		base = Harness.signedIn(app, 1);
	}

	@Test
	public void meInfoFriendsAndFanship() throws Exception {
		ZME_Me me = new ZME_Me(base);
		me.getInfo(app, "uId,name,gender", listener);
		// The result is compared as JSON text, so field names, values and their order must all
		// match.
		assertEquals("{\"uId\":1,\"name\":\"An\",\"gender\":\"male\"}", listener.await("onComplete").toString());

		Harness.Recorder friends = new Harness.Recorder();
		me.getFriends(app, friends);
		JSONArray list = (JSONArray) friends.await("onComplete");
		assertEquals(2, list.length());
		assertEquals("Binh", list.getJSONObject(0).getString("name"));
		assertEquals(3, list.getJSONObject(1).getInt("uId"));

		Harness.Recorder fan = new Harness.Recorder();
		me.isFanOf(app, "music", fan);
		assertEquals(true, fan.await("onComplete"));
		// Checks that no captured log message contains the access token.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(base.getAccessToken()));
		}
	}

	@Test
	public void userInfoOfSeveralUsers() throws Exception {
		// For a list of uids, getInfo answers with a JSON array holding one object per uid in the
		// list's order.
		new ZME_User(base).getInfo(app, Arrays.asList(2, 3), "name,age", listener);
		assertEquals("[{\"name\":\"Binh\",\"age\":31},{\"name\":\"Chi\",\"age\":19}]", listener.await("onComplete").toString());
	}

	@Test
	public void socialCallsReachTheGraph() throws Exception {
		ZME_Social social = new ZME_Social(base);
		// One recorder per call, because got keeps only the last argument for each callback name.
		Harness.Recorder[] r = new Harness.Recorder[7];
		for (int i = 0; i < r.length; i++) {
			r[i] = new Harness.Recorder();
		}
		social.invite(app, 2, "http://l", "st", r[0]);
		social.inviteWithPics(app, 3, "http://l", "http://a", "http://p1,http://p2", "st", r[1]);
		social.share(app, "n", "t", "d", "http://i", "http://tl", "http://a", "st", r[2]);
		social.post(app, "n", "plain", "d", "http://i", "http://tl", "http://a", "st", false, r[3]);
		social.post(app, "n", "wide", "d", "http://i", "http://tl", "http://a", "st", true, r[4]);
		social.postWithPics(app, "t", "http://p1,http://p2", "http://il", "http://a", "st", r[5]);
		social.addFriendRequest(app, 2, "st", r[6]);
		// Every call echoes the state st back in its JSON result.
		for (Harness.Recorder each : r) {
			assertEquals("st", ((JSONObject) each.await("onComplete")).getString("state"));
		}
		assertEquals("2", server.saved("social/invite").get(0).get("uidTo"));
		assertEquals("http://p1,http://p2", server.saved("social/invitewithpics").get(0).get("urlImgs"));
		assertEquals("http://tl", server.saved("social/share").get(0).get("link"));
		for (Map<String, String> post : server.saved("social/post")) {
			// wide is sent as 1 only when the flag is true; for false the parameter is absent.
			assertEquals(post.get("title").equals("wide") ? "1" : null, post.get("wide"));
		}
		assertEquals("http://il", server.saved("social/postwithpics").get(0).get("link"));
		// The saved uid is 1, the signed-in user, not the target 2.
		assertEquals("1", server.saved("social/addfriendrequest").get(0).get("uid"));

		// isFriend answers with one boolean per uid, keyed by the uid as a string: 2 is a friend,
		// 4 is not.
		social.isFriend(app, Arrays.asList(2, 4), "st", listener);
		JSONObject answer = (JSONObject) listener.await("onComplete");
		assertTrue(answer.getBoolean("2"));
		assertTrue(!answer.getBoolean("4"));
	}

	@Test
	public void emptyFriendListAndNoTargetSendNothing() throws Exception {
		int before = server.requests;
		new ZME_Social(base).isFriend(app, new ArrayList<Integer>(), "st", listener);
		new ZME_Social(base).addFriendRequest(app, 0, "st", listener);
		Thread.sleep(300);
		assertEquals(before, server.requests);
		assertTrue(listener.events.isEmpty());
	}

	@Test
	public void photoUploadReportsProgressAndIsStored() throws Exception {
		// A 10000-byte file of 7s is uploaded; the listener sees onProgressStarted with the size,
		// a last progress of 100, and onProgressFinished before the final event.
		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = new byte[10000];
		Arrays.fill(bytes, (byte) 7);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(bytes);
		}
		new ZME_Photo(base).uploadPhoto(app, photo.getPath(), "sunset", listener);
		listener.await("onComplete");
		assertEquals(10000L, listener.got.get("onProgressStarted"));
		assertEquals(100, listener.got.get("onProgress"));
		// An index below size-1 means at least one event, onComplete, came after
		// onProgressFinished.
		assertTrue(listener.events.indexOf("onProgressFinished null") < listener.events.size() - 1);
		Map<String, String> stored = server.saved("photo/upload").get(0);
		assertEquals("10000", stored.get("size"));
		assertEquals("sunset", stored.get("description"));
		assertEquals(photo.getName(), stored.get("filename"));
		// Lists /proc/self/fd and resolves each descriptor's link; none may point at the photo,
		// which shows the upload closed its file.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse("the photo is left open", fds.anyMatch(fd -> link(fd).equals(photo.getAbsolutePath())));
		}

		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		new ZME_Photo(base).uploadPhoto(app, photo.getPath(), "no listener", null);
		Harness.await("the second upload", () -> server.saved("photo/upload").size() == 2);
		Thread.sleep(300);
		assertEquals(new ArrayList<Throwable>(), crashes);

		try {
			// A stream that fails on every byte must let the IOException reach the caller of
			// writeTo.
			new MultipartEntity(photo, new byte[0], new byte[0], new byte[0], 4096).writeTo(new OutputStream() {
				public void write(int b) throws IOException {
					throw new IOException("connection reset");
				}
			});
			fail("a failed write is not reported");
		} catch (IOException expected) {
		}

		Harness.Recorder missing = new Harness.Recorder();
		// The File overload reports a missing file through onFileNotFoundException before
		// returning, since got is read without waiting.
		new ZME_Photo(base).uploadPhoto(app, new File(photo.getPath() + ".gone"), "x", missing);
		assertTrue(missing.got.containsKey("onFileNotFoundException"));
	}

	@Test
	public void serverErrorsAndUnreachableServer() throws Exception {
		base.setAccessToken(app, "bogus");
		new ZME_Me(base).getInfo(app, "name", listener);
		ZME_Error error = (ZME_Error) listener.await("onZmeError");
		assertEquals(-13, error.getErrorCode());
		assertEquals("standin", error.getErrorType());
		assertEquals("access token expired", error.getMessage());
		assertNull(base.getAccessToken());

		int closed = Harness.closedPort();
		// A fresh signed-in base is needed because the previous token was cleared; the URL is
		// restored before waiting, so getFriends must read GRAPH_BASE_URL before it returns, and
		// the refused connection reaches onIOException.
		ZME_Me me = new ZME_Me(Harness.signedIn(app, 1));
		ZME_Base.GRAPH_BASE_URL = "http://127.0.0.1:" + closed + "/";
		Harness.Recorder offline = new Harness.Recorder();
		me.getFriends(app, offline);
		ZME_Base.GRAPH_BASE_URL = server.url;
		offline.await("onIOException");

		// A bare server answers every path with status 200 and the four bytes busy; the non-JSON
		// body is reported as ZME_Error -10001.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("busy".getBytes());
			exchange.close();
		});
		plain.start();
		ZME_Base.GRAPH_BASE_URL = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
		Harness.Recorder garbled = new Harness.Recorder();
		me.getFriends(app, garbled);
		assertEquals(-10001, ((ZME_Error) garbled.await("onZmeError")).getErrorCode());
		ZME_Base.GRAPH_BASE_URL = server.url;
		plain.stop(0);
	}

	/**
	 * Returns the descriptor's target path, or an empty string, which matches no absolute path,
	 * when the link cannot be read.
	 */
	private static String link(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (IOException e) {
			return "";
		}
	}
}
