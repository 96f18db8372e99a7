/*
 * Base of the ad formats. load builds a signed GET request, runs it on a new thread, parses the
 * "datas" array and hands the list to onLoaded. onLoaded posts to the main thread to store the
 * ads, set ready, tell the listener and call the adLoaded hook. show then builds a vertical
 * LinearLayout with one row per shownAds entry, adds it to the given root, tracks it and may
 * schedule a timed dismiss. Subclasses change the format through adLoaded, shownAds, track and
 * onAdClicked.
 */
package com.jalvatia.v4.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.ads.AdController;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.engine.AdEngine;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.util.EventTracker;
import com.jalvatia.v4.net.HttpClientProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the ad formats share: ads of one type loaded off the main thread, shown as plain views
 * whose rows download (or open) their app, tracked when shown; the listener hears it all on the
 * main thread.
 */
public abstract class AdCore {
	/**
	 * Shared by every instance; it carries the load results, the timed dismiss and the banner
	 * refresh onto the main thread.
	 */
	static final Handler mainHandler = new Handler(Looper.getMainLooper());
	final AdController facade;
	final int adType;
	/** Extra fields of the next requests. */
	final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Buttons of the current shown view, rebuilt by each show; updateBtnState reads their tags as
	 * package names.
	 */
	private final List<Button> buttons = new ArrayList<Button>();
	/**
	 * One Runnable object, so removeShown can cancel a pending timed dismiss with removeCallbacks.
	 */
	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};
	Activity context;
	String publisherId;
	AdListener listener;
	List<OfferWallAdInfo> ads;
	boolean ready = false;
	LinearLayout shownView;
	private int displayTime = 0;

	AdCore(AdController facade, Activity context, int adType) {
		this.facade = facade;
		this.context = context;
		this.adType = adType;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public void setPublisherID(String publisherId) {
		this.publisherId = publisherId;
		// Passes the publisher id and this app's version to the shared EventTracker, with an empty
		// channel.
		EventTracker.getInstance(context).setup(publisherId, appVersion(), "");
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return ready;
	}

	/** A shown ad closes by itself after that many seconds; 0 keeps it. */
	public void setDisplayTime(int seconds) {
		displayTime = seconds;
	}

	String appVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found reports version "1.0".
			return "1.0";
		}
	}

	static ViewGroup content(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	public void loadAd(AdRequest adRequest) {
		// The AdRequest is ignored; the type fixed at construction is loaded.
		load(adType);
	}

	void load(int type) {
		final OfferWallRequest request = new OfferWallRequest();
		request.setAdType(type);
		request.setFormate("json");
		request.setPublisherID(publisherId);
		request.setAppVersion(appVersion());
		// Extra params are copied now, on the calling thread, so changes made after this call do
		// not reach this request.
		for (Map.Entry<String, String> param : params.entrySet()) {
			request.setParam(param.getKey(), param.getValue());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<OfferWallAdInfo> loaded = new ArrayList<OfferWallAdInfo>();
				PBException error;
				try {
					// getGetMethodUrl begins with '?', so the two parts join into one URL.
					JSONObject json = new JSONObject(HttpClientProvider.getClient(context)
							.request(String.class, request.getUrl() + request.getGetMethodUrl(), "GET", null));
					JSONArray datas = json.optJSONArray("datas");
					for (int i = 0; datas != null && i < datas.length(); i++) {
						loaded.add(new OfferWallAdInfo(datas.getJSONObject(i)));
					}
					// An error is prepared even after parsing: code 2002 when "result" is true,
					// otherwise the server's "err" code. onLoaded reports it only when no ads were
					// parsed, so a response with an empty or missing list still fails.
					error = json.optBoolean("result") ? new PBException(2002, "Return null")
							: new PBException(json.optInt("err"), "");
				} catch (PBException e) {
					error = e;
				} catch (JSONException e) {
					// Malformed JSON also counts as 2002; any ads parsed before the bad entry are
					// still handed on.
					error = new PBException(2002, "Return null");
				}
				// Called on the worker thread; onLoaded moves the work to the main thread.
				onLoaded(loaded, error);
			}
		}).start();
	}

	/** Keeps the loaded ads, or tells the error when there are none. */
	void onLoaded(final List<OfferWallAdInfo> loaded, final PBException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// On failure, ads and ready keep their earlier values.
				if (loaded == null || loaded.isEmpty()) {
					if (listener != null) {
						listener.onAdFailed(error);
					}
					return;
				}
				ads = loaded;
				ready = true;
				if (listener != null) {
					listener.onAdReceived();
				}
				// adLoaded runs after onAdReceived, so a subclass reacts only once the listener
				// has heard of the new ads.
				adLoaded();
			}
		});
	}

	void adLoaded() {
	}

	/** The ads that show: the first one, or the whole list. */
	List<OfferWallAdInfo> shownAds() {
		// ready is set only together with a non-empty list, so index 0 exists whenever show gets
		// this far.
		return ads.subList(0, 1);
	}

	public void show(ViewGroup rootView, String packageName) throws PBException {
		if (!ready) {
			throw new PBException(2004, "Ad is not ready");
		}
		// Drops any earlier view and its timed dismiss without calling onAdDismissed.
		removeShown();
		shownView = new LinearLayout(context);
		shownView.setOrientation(LinearLayout.VERTICAL);
		shownView.setBackgroundColor(0xFFFFFFFF);
		buttons.clear();
		for (final OfferWallAdInfo ad : shownAds()) {
			LinearLayout row = new LinearLayout(context);
			TextView title = new TextView(context);
			title.setText(ad.getTitle());
			title.setTextColor(0xFF000000);
			// Zero width with weight 1 lets the title take the width left beside the button.
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button button = new Button(context);
			button.setTag(ad.getPackageName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An installed app is launched; otherwise onAdClicked lets the format start
					// its download.
					Intent launch = context.getPackageManager().getLaunchIntentForPackage(ad.getPackageName());
					if (launch != null) {
						context.startActivity(launch);
					} else {
						onAdClicked(ad);
					}
				}
			});
			buttons.add(button);
			row.addView(button);
			shownView.addView(row);
		}
		updateBtnState();
		rootView.addView(shownView);
		track(packageName);
		if (listener != null) {
			listener.onAdShown();
		}
		if (displayTime > 0) {
			// E.g. displayTime 5 posts dismiss 5000 ms later; the long multiply keeps large values
			// from overflowing int.
			mainHandler.postDelayed(dismissTask, displayTime * 1000L);
		}
	}

	/** The ad over the Activity's content, under the coins that it gives. */
	public void showFloatView(Activity activity, double coins, String packageName) throws PBException {
		setContext(activity);
		show(content(activity), packageName);
		TextView text = new TextView(activity);
		text.setText("+" + coins + " coins");
		text.setTextColor(0xFF000000);
		// Index 0 puts the coins line above the ad rows, e.g. "+2.5 coins" for coins 2.5.
		shownView.addView(text, 0);
	}

	/** Each row says Open when its app is installed, else Download. */
	public void updateBtnState() {
		for (Button button : buttons) {
			boolean installed = context.getPackageManager().getLaunchIntentForPackage((String) button.getTag()) != null;
			button.setText(installed ? "Open" : "Download");
		}
	}

	void track(String packageName) {
		// Event 6, with "adtype=N" as leading params, e.g. "adtype=3".
		EventTracker.getInstance(context).track(6, packageName, "adtype=" + adType);
	}

	void onAdClicked(OfferWallAdInfo ad) {
		// The second argument joins package name, publisher id, URL-encoded version and type with
		// '&', e.g. "com.x&pid=P&appv=1.0&adtype=3".
		AdEngine.getInstance(context, null).requestAd(ad.getDownloadUrl(), ad.getPackageName() + "&pid=" + publisherId
				+ "&appv=" + Uri.encode(appVersion()) + "&adtype=" + adType);
	}

	private boolean removeShown() {
		mainHandler.removeCallbacks(dismissTask);
		// False when nothing was shown or the view is already detached, which keeps dismiss from
		// calling the listener.
		if (shownView == null || shownView.getParent() == null) {
			return false;
		}
		((ViewGroup) shownView.getParent()).removeView(shownView);
		shownView = null;
		return true;
	}

	public void dismiss() {
		if (removeShown() && listener != null) {
			listener.onAdDismissed();
		}
	}

	public void destroy() {
		removeShown();
		// After destroy, show throws 2004 until a new load succeeds.
		ads = null;
		ready = false;
	}
}
