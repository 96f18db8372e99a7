package com.jalvatia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;
import stub.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String URL = "http://service.cocounion.com/download/demo.apk?id=1";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.useServer();
		Field instance = AdEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		StandInServer.requests.clear();
	}

	static boolean reported(String part) {
		synchronized (StandInServer.requests) {
			for (String request : StandInServer.requests) {
				if (request.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	private Intent awaitInstaller() throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null && reported("evt=3");
			}
		});
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void requestAdDownloadsNotifiesReportsAndInstalls() throws Exception {
		AdEngine.getInstance(app, null).requestAd(URL, "com.demo.game&pid=p1&appv=1.0&adtype=6");
		Intent installer = awaitInstaller();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(new File(installer.getData().getPath()).length() > 0);
		assertEquals("com.jalvatia.action.start_download", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("com.jalvatia.action.download_finish", shadowOf(app).getBroadcastIntents().get(1).getAction());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification("com.demo.game".hashCode()).contentIntent);
		for (String event : new String[] { "evt=0", "evt=1", "evt=3&vn=1.2&vc=3" }) {
			assertTrue(event, reported("com.demo.game&pid=p1&pkg=com.demo.game&url=http%3A%2F%2F") && reported(event));
		}
	}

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
		for (String request : StandInServer.requests) {
			attempts += request.contains("missing.apk") && !request.contains("core/url") ? 1 : 0;
		}
		assertEquals(DownloadManager.MAX_RETRY_COUNT + 1, attempts);
		assertTrue(engine.getDownloadManager().requestQueue.isEmpty());
		engine.requestAd(URL, "com.demo.game&pid=p1");
		assertNotNull(awaitInstaller());
	}

	@Test
	public void withoutNetworkARequestWaitsForIt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AdEngine.getInstance(app, null).requestAd(URL, "com.demo.game&pid=p1");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(awaitInstaller());
	}
}
