/*
 * Robolectric tests of the download path behind AdEngine.requestAd: retries, waiting for a
 * network, a user request pre-empting a pre-download, recovery of unfinished requests, taps on
 * finished downloads and the daily pre-download list. Downloads and reports run off the main
 * thread, so the tests poll with TestEnv.idleUntil and judge by server-recorded requests, started
 * intents, broadcasts, notifications and toasts. setUp drops the AdEngine singleton and the
 * recorded requests, so each test gets a new engine.
 */
package com.jalvatia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.TestEnv.reported;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.jalvatia.util.AttributeReader;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.EventTracker;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;
import stub.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The server maps download/demo.apk to the file stubs/demo.apk under the working directory and
	 * ignores the query, so the tests must run from the project root.
	 */
	static final String URL = "http://service.cocounion.com/download/demo.apk?id=1";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.useServer();
		TestEnv.clear(AdEngine.class, "instance");
		app = RuntimeEnvironment.getApplication();
		StandInServer.requests.clear();
	}

	/**
	 * Done means both that the installer started and that the evt=3 report for com.demo.game was
	 * recorded; it returns the consumed intent, or null if five seconds passed first.
	 */
	private Intent awaitInstaller() throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null && reported("?com.demo.game&", "&evt=3&");
			}
		});
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void requestAdDownloadsNotifiesReportsAndInstalls() throws Exception {
		// The second argument is expected to head the report query, giving reports that start
		// "?com.demo.game&pid=p1&pkg=com.demo.game&url=" followed by the encoded download URL.
		AdEngine.getInstance(app, null).requestAd(URL, "com.demo.game&pid=p1&appv=1.0&adtype=6");
		Intent installer = awaitInstaller();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(new File(installer.getData().getPath()).length() > 0);
		List<String> broadcasts = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcasts.add(intent.getAction());
		}
		assertTrue(broadcasts.containsAll(Arrays.asList("com.jalvatia.action.start_download", "com.jalvatia.action.download_finish")));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the package name's hashCode.
		assertNotNull(shadowOf(notifications).getNotification("com.demo.game".hashCode()).contentIntent);
		for (String event : new String[] { "evt=0", "evt=1", "evt=3&vn=1.2&vc=3" }) {
			assertTrue(event, reported("?com.demo.game&pid=p1&pkg=com.demo.game&url=http%3A%2F%2F", event));
		}
	}

	/**
	 * missing.apk gets a 404; one try plus MAX_RETRY_COUNT retries are expected, then a toast, an
	 * empty queue and a manager that can still serve the next request.
	 */
	@Test
	public void aFailingDownloadIsRetriedThenDropped() throws Exception {
		AdEngine engine = AdEngine.getInstance(app, null);
		engine.requestAd("http://service.cocounion.com/download/missing.apk?id=9", "com.demo.gone&pid=p1");
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Download failed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		int attempts = 0;
		// Reports carry missing.apk in their encoded url parameter, so core/url requests are left
		// out; with a MAX_RETRY_COUNT of 2, 3 fetches would be expected.
		for (String request : StandInServer.requests) {
			attempts += request.contains("missing.apk") && !request.contains("core/url") ? 1 : 0;
		}
		assertEquals(DownloadManager.MAX_RETRY_COUNT + 1, attempts);
		assertTrue(engine.getDownloadManager().requestQueue.isEmpty());
		engine.requestAd(URL, "com.demo.game&pid=p1");
		assertNotNull(awaitInstaller());
	}

	/**
	 * While no network is active nothing may start; a Wi-Fi network plus CONNECTIVITY_ACTION is
	 * expected to release the queued download.
	 */
	@Test
	public void withoutNetworkARequestWaitsForIt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AdEngine.getInstance(app, null).requestAd(URL, "com.demo.game&pid=p1");
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(awaitInstaller());
	}

	@Test
	public void aUserRequestCancelsARunningPreDownloadFirst() throws Exception {
		// A free port that accepts connections but never answers; with the proxy pointed at it,
		// the pre-download hangs mid-request.
		ServerSocket hang = new ServerSocket(0); // takes connections and never answers
		hang.setSoTimeout(5000);
		System.setProperty("http.proxyPort", String.valueOf(hang.getLocalPort()));
		AdEngine engine = AdEngine.getInstance(app, null);
		engine.getDownloadManager().addDownload("com.demo.puzzle", URL + "&com.demo.puzzle&pid=p1", true);
		shadowOf(Looper.getMainLooper()).idle();
		// Blocks until the pre-download connects, or throws after the 5-second timeout, so the
		// user request below is made while the pre-download is running.
		hang.accept(); // the pre-download is waiting for its answer
		TestEnv.useServer();
		engine.requestAd(URL, "com.demo.game&pid=p1");
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// The user download is expected to finish first even though the pre-download started
		// first; closing the socket then ends the hanging request, and an evt=5 report for
		// com.demo.puzzle is expected.
		assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("com.demo.game.apk"));
		hang.close();
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reported("?com.demo.puzzle&pid=p1&pkg=com.demo.puzzle", "&evt=5");
			}
		});
		assertTrue(reported("?com.demo.puzzle&", "&evt=5"));
	}

	@Test
	public void anUnfinishedRequestIsDownloadedByTheNextManager() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AdEngine.getInstance(app, null).requestAd(URL, "com.demo.game&pid=p1");
		shadowOf(Looper.getMainLooper()).idle();
		// Calling setUp drops the engine and the recorded requests, as a restart would; the
		// request queued while offline must survive into the next manager.
		setUp();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		AdEngine.getInstance(app, null);
		assertNotNull(awaitInstaller());
	}

	@Test
	public void tappingAFinishedDownloadLaunchesOrInstallsTheApp() throws Exception {
		AdEngine.getInstance(app, null);
		// Stands for a tap on a finished download; stubs/demo.apk is the same file the server
		// serves.
		Intent tap = new Intent(Constants.ACTION_DOWNLOAD_FINISH).putExtra("pkg_name", "com.demo.game")
				.putExtra("full_path", new File("stubs/demo.apk").getAbsolutePath());
		app.sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

		// With the package installed and com.demo.game.Main registered as its launcher, the same
		// broadcast is expected to launch the app instead.
		TestEnv.install(app, "com.demo.game");
		app.sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.demo.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preDownloadFetchesTheListOnceADayAndQueuesItOnWifi() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DeviceInfo.saveUserAgent(app, "test-agent");
		DownloadManager manager = AdEngine.getInstance(app, null).getDownloadManager();
		// With storage removed, no list request is expected. With it mounted, the server answers
		// the adtype=7 evt=1 list with one entry holding an apk url and a res_url, and both files
		// are expected in the storage dir without the installer being started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new PreDownloadTask(manager, "p1", "1.0").run();
		assertFalse(reported("core/url?adtype=7"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new PreDownloadTask(manager, "p1", "1.0").run();
		final String dir = AttributeReader.getStorageDir();
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(dir, "com.demo.game.apk").exists() && new File(dir, "demo.png").exists();
			}
		});
		assertTrue(new File(dir, "demo.png").exists());
		// The app's report carries the list's parameters URL-encoded inside its own url parameter.
		assertTrue(reported("?com.demo.game&pid=p1&pkg=com.demo.game&url=", "pred%3D1%26adtype%3D7%26pid%3Dp1"));
		assertNull(shadowOf(app).peekNextStartedActivity());
		StandInServer.requests.clear();
		// A second run on the same day is expected to skip the list request.
		new PreDownloadTask(manager, "p1", "1.0").run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reported("core/url?adtype=7"));
	}

	@Test
	public void reportsReachTheAdService() throws Exception {
		String ping = "http://ping.example/p?x=1#pkg=com.demo.game";
		// The ping's fragment becomes the pkg parameter and is dropped from the encoded url; pid
		// is empty, and evt and err come from 3 and 7.
		assertEquals("http://service.cocounion.com/core/url?a=1&pid=&pkg=com.demo.game&url=http%3A%2F%2Fping.example%2Fp%3Fx%3D1&evt=3&err=7",
				UrlBuilder.buildReportUrl(ping, "a=1", 3, 7));
		UrlBuilder.executeRequest(UrlBuilder.createRequest(ping, "a=1", 3, 7), app);
		EventTracker tracker = EventTracker.getInstance(app);
		// After setup, the tracker's reports are expected to carry pid=p1 and appv=1.0 along with
		// evt=6 and the package.
		tracker.setup("p1", "1.0", "");
		tracker.track(6, "com.demo.game", "b=2");
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reported("?a=1&") && reported("?b=2&");
			}
		});
		for (String part : new String[] { "pkg=com.demo.game", "url=http%3A%2F%2Fping.example%2Fp%3Fx%3D1", "evt=3", "err=7" }) {
			assertTrue(part, reported("?a=1&", part));
		}
		assertTrue(reported("?b=2&", "pid=p1", "appv=1.0", "evt=6", "pkg=com.demo.game"));
	}
}
