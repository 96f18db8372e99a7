/*
 * Robolectric tests that drive this package's banner, interstitial, more-games and offer-wall ads
 * against the local HTTP server that TestEnv.useServer routes the JVM proxy to. Results are judged
 * by listener events, on-screen texts, started installer intents and the requests the server
 * recorded. The shared recorder turns each callback into a string, and await removes one copy per
 * wait, so a second await of the same event needs a new callback. setUp clears the engine and
 * ad-core singletons and the recorded requests, so no test sees another's state.
 */
package com.jalvatia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stub.TestEnv.reported;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvatia.R;
import com.jalvatia.engine.AdEngine;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.GetAdDetailListener;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.listener.PointsChangeListener;
import com.jalvatia.listener.QueryPointsListener;
import com.jalvatia.v4.impl.OfferWallRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StandInServer;
import stub.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each callback becomes one string, and a failure carries its code, as "failed 2004".
	 */
	private final AdListener recorder = new AdListener() {
		@Override
		public void onAdReceived() {
			events.add("received");
		}

		@Override
		public void onAdFailed(PBException e) {
			events.add("failed " + e.getCode());
		}

		@Override
		public void onAdShown() {
			events.add("shown");
		}

		@Override
		public void onAdDismissed() {
			events.add("dismissed");
		}
	};
	private Application app;
	private Activity activity;
	private FrameLayout root;

	@Before
	public void setUp() throws Exception {
		TestEnv.useServer();
		TestEnv.clear(AdEngine.class, "instance");
		TestEnv.clear(InterstitialAd.class, "core");
		TestEnv.clear(MoreGameAd.class, "core");
		TestEnv.clear(OfferWallAd.class, "core");
		StandInServer.requests.clear();
		app = RuntimeEnvironment.getApplication();
		// A set-up Activity with root as its content, so ads shown into root are found through
		// root and floating ones through root.getRootView().
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	/**
	 * Polls for at most five seconds, then removes one occurrence; this is how a refresh or reload
	 * is counted as a new event rather than matching the earlier one.
	 */
	private void await(final String event) throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains(event);
			}
		});
		assertTrue(events + " lacks " + event, events.remove(event));
	}

	private void awaitReport(final String... parts) throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reported(parts);
			}
		});
		assertTrue(reported(parts));
	}

	/** The texts of the view and all that it holds. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Clicks the first TextView, in depth-first order, whose text matches exactly; it gives false
	 * when there is none, so the asserts around it also check that the button is shown.
	 */
	static boolean click(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes the next started Activity and checks that its type is the Android package archive
	 * type.
	 */
	private void awaitInstaller() throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
	}

	/**
	 * With a 10-second interval, 10 seconds of looper time bring one more load; after
	 * ACTION_SCREEN_OFF, 20 seconds bring none, and after ACTION_SCREEN_ON loading resumes.
	 */
	@Test
	public void bannerShowsAdsAndRefreshesOnlyWhileTheScreenIsOn() throws Exception {
		AdView banner = new AdView(activity, "place-1");
		root.addView(banner);
		banner.setPublisherId("p1");
		banner.setAdListener(recorder);
		banner.setRequestInterval(10);
		banner.onWindowVisibilityChanged(View.VISIBLE);
		banner.loadAd(new AdRequest());
		await("received");
		assertTrue(texts(banner).contains("Demo Game"));
		assertTrue(reported("adtype=1", "plid=place-1", "pid=p1"));
		assertTrue(click(banner, "Download"));
		awaitInstaller();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("received");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The sleep lets requests already running off the main thread finish, and the idle
		// delivers their callbacks, so the next assert cannot pass just because an answer came
		// late.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.contains("received"));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("received");
	}

	@Test
	public void bannerCacheInnerPreDownloadAndXml() throws Exception {
		AdView banner = new AdView(activity, "place-1");
		banner.setPublisherId("p1");
		banner.setAdListener(recorder);
		banner.loadInnerAd();
		await("received");
		assertTrue(reported("adtype=4", "formate=json"));
		((ViewGroup) banner.getChildAt(0)).removeAllViews();
		// Expected to refill the emptied banner with no request to await, from what the inner load
		// left.
		banner.loadCacheAd();
		assertTrue(texts(banner).contains("Demo Game"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		banner.loadPreDownAd();
		awaitReport("core/url?adtype=7");

		// Built from XML with loadAdOnCreate, the view is expected to request place-2 by itself;
		// with the Application as its context it is expected to throw code 2008.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.placementID, "place-2")
				.addAttribute(R.attr.loadAdOnCreate, "true").build();
		new AdView(activity, attrs);
		awaitReport("adtype=1", "plid=place-2");
		try {
			new AdView(app, attrs);
			fail();
		} catch (PBException e) {
			assertEquals(2008, e.getCode());
		}
	}

	/**
	 * show before loading is expected to throw 2004. Close is expected to remove the ad and load
	 * again; after donotReloadAfterClose and a 5-second display time, it should close itself after
	 * 5 seconds and not load again.
	 */
	@Test
	public void interstitialShowsDismissesAndReloads() throws Exception {
		InterstitialAd ad = new InterstitialAd(activity);
		ad.setPublisherId("p1");
		ad.setAdListener(recorder);
		try {
			ad.show(root, "com.host");
			fail();
		} catch (PBException e) {
			assertEquals(2004, e.getCode());
		}
		ad.loadAd(new AdRequest());
		await("received");
		ad.show(root, "com.host");
		await("shown");
		assertTrue(texts(root).containsAll(Arrays.asList("Demo Game", "Download", "Close")));
		awaitReport("evt=6", "pkg=com.host", "adtype=2");
		assertTrue(click(root, "Download"));
		awaitInstaller();
		assertTrue(click(root, "Close"));
		await("dismissed");
		assertEquals(0, root.getChildCount());
		await("received");

		ad.donotReloadAfterClose();
		ad.setDisplayTime(5);
		ad.show(root, "com.host");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await("dismissed");
		assertEquals(0, root.getChildCount());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.contains("received"));
	}

	/**
	 * Before any load, showPreAd is expected to report failed 2004 to the listener rather than
	 * throw; points are expected to render with one decimal, so 3 shows as "+3.0 coins".
	 */
	@Test
	public void interstitialFloatInnerAndPreAds() throws Exception {
		InterstitialAd ad = new InterstitialAd(activity);
		ad.setPublisherId("p1");
		ad.setAdListener(recorder);
		ad.showPreAd(activity, 3);
		await("failed 2004");
		ad.showInnerAd(activity);
		await("shown");
		assertTrue(reported("adtype=4"));
		assertTrue(texts(root.getRootView()).contains("Demo Game"));
		ad.showFloatView(activity, 12.5, "com.host");
		assertTrue(texts(root.getRootView()).contains("+12.5 coins"));
		ad.showPreAd(activity, 3);
		assertTrue(texts(root.getRootView()).contains("+3.0 coins"));
	}

	@Test
	public void moreGamesShowTheWholeListAndMarkInstalledApps() throws Exception {
		MoreGameAd more = new MoreGameAd(activity);
		more.setPublisherId("p1");
		more.setAdListener(recorder);
		more.setSourceFrom(2);
		more.loadAd(new AdRequest());
		await("received");
		assertTrue(reported("adtype=3", "src=2"));
		more.show(root, "com.host");
		assertTrue(texts(root).containsAll(Arrays.asList("Demo Game", "Demo Puzzle")));
		more.moregameFromBanner(activity);
		assertTrue(texts(root.getRootView()).contains("Demo Puzzle"));

		// Marking com.demo.game installed is expected to relabel its button Open, while Demo
		// Puzzle keeps Download.
		TestEnv.install(app, "com.demo.game");
		more.showActivity(activity, "com.host");
		more.updateBtnState();
		assertTrue(texts(root.getRootView()).containsAll(Arrays.asList("Open", "Download")));
		more.resetReady();
		assertFalse(more.isReady());
	}

	/**
	 * Points start at 0. The evt=3 report for com.demo.game with pid=wall makes the server record
	 * a done task for wall holding the Demo Game entry, whose coins are 10, so the next query and
	 * the listener are both expected to give 10.
	 */
	@Test
	public void offerWallListsOffersAndTheirPoints() throws Exception {
		OfferWallAd wall = new OfferWallAd(activity);
		wall.setPublisherId("wall");
		wall.setAdListener(recorder);
		// A one-element array lets the anonymous listener hand back a value; -1 means it never
		// ran.
		final double[] heard = { -1 };
		wall.setPointsChangeListener(new PointsChangeListener() {
			@Override
			public void onPointsChanged(double points) {
				heard[0] = points;
			}
		});
		wall.loadAd(new AdRequest());
		await("received");
		wall.show(root, "com.host");
		assertTrue(texts(root).containsAll(Arrays.asList("Demo Game", "Demo Puzzle")));
		awaitReport("evt=6", "pkg=com.host");
		assertEquals(0, wall.queryPoints(), 0);
		assertTrue(click(root, "Download"));
		awaitInstaller();
		awaitReport("?com.demo.game&evt=10&adtype=6");
		awaitReport("?com.demo.game&pid=wall&pkg=com.demo.game", "evt=3");
		assertEquals(10, wall.queryPoints(), 0);
		assertEquals(10, heard[0], 0);
	}

	/**
	 * The list gives "2 offers" because the server's list has two entries; the detail query is
	 * filtered by pkg down to Demo Puzzle; the listener form of the points query must match the
	 * direct one.
	 */
	@Test
	public void offerWallDataAnswersListsDetailsPointsAndErrors() throws Exception {
		final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
		GetAdListListener lists = new GetAdListListener() {
			@Override
			public void getAdListSucceeded(List<OfferWallAdInfo> list) {
				answers.add(list.size() + " offers");
			}

			@Override
			public void getAdListFailed(PBException e) {
				answers.add("failed " + e.getCode());
			}
		};
		OfferWallData data = new OfferWallData();
		data.init(activity, "p1");
		data.getOfferWallList(lists);
		data.getOfferWallDetail("com.demo.puzzle", new GetAdDetailListener() {
			@Override
			public void getAdDetailSucceeded(OfferWallAdDetail detail) {
				answers.add(detail.getDescription());
			}

			@Override
			public void getAdDetailFailed(PBException e) {
				answers.add("failed " + e.getCode());
			}
		});
		final double points = data.queryOfferWallPoints();
		data.queryOfferWallPoints(new QueryPointsListener() {
			@Override
			public void onPointsQueried(double queried) {
				answers.add(queried == points ? "points" : "other points");
			}
		});
		// With no formate parameter the server answers as it does to a report, with result true
		// and no datas, which the task is expected to turn into failed 2002.
		OfferWallRequest report = new OfferWallRequest(); // no format: the service answers without ads
		new OfferWallListTask(data, report, lists).run();
		// Answers arrive in no fixed order, so the wait is on their count.
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answers.size() == 4;
			}
		});
		assertTrue(answers.containsAll(Arrays.asList("2 offers", "A demo puzzle.", "points", "failed 2002")));

		answers.clear();
		// The server answers err 1003 for publisher blocked; a null publisher id is expected to
		// give 2011.
		data.init(activity, "blocked");
		data.getOfferWallList(lists);
		data.init(activity, null);
		data.getOfferWallList(lists);
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answers.size() == 2;
			}
		});
		assertTrue(answers.containsAll(Arrays.asList("failed 1003", "failed 2011")));
	}
}
