package com.jalvatia.v4.impl;

import android.app.Activity;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.jalvatia.ads.AdView;
import com.jalvatia.engine.AdEngine;
import com.jalvatia.engine.PreDownloadTask;
import com.jalvatia.exception.PBException;
import com.jalvatia.util.DeviceInfo;

/** A banner: each loaded ad shows in the view at once; the next comes every request interval. */
public class BannerAdCore extends AdCore {
	private final FrameLayout contentView;
	/**
	 * Reloads with this core's ad type; success shows the new ad and schedules the next one.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			loadAd(null);
		}
	};
	private int requestInterval = 30;
	private boolean screenReceiverActive = false;

	public BannerAdCore(AdView adView, Activity context, String placementID, FrameLayout contentView) {
		super(adView, context, 1);
		this.contentView = contentView;
		// Every banner request carries the placement under "plid".
		params.put("plid", placementID);
	}

	@Override
	void adLoaded() {
		// The banner shows in contentView as soon as it loads.
		loadCacheAd();
		schedule();
	}

	/** Shows the last ad again, without a request. */
	public void loadCacheAd() {
		// show throws only while nothing is ready; that case is skipped silently.
		try {
			show(contentView, context.getPackageName());
		} catch (PBException e) {
			// nothing loaded yet
		}
	}

	public void loadAdOfType(int type) {
		load(type);
	}

	public void preDownload() {
		// The pre-download needs DeviceInfo; it is created here with the WebView default user
		// agent when nothing set it yet.
		if (DeviceInfo.getInstance() == null) {
			DeviceInfo.saveUserAgent(context, WebSettings.getDefaultUserAgent(context));
		}
		new Thread(new PreDownloadTask(AdEngine.getInstance(context, null).getDownloadManager(), publisherId,
				appVersion())).start();
	}

	public void setRequestInterval(int seconds) {
		// Takes effect from the next schedule.
		requestInterval = seconds;
	}

	/** The next ad is requested only while the screen receiver is active. */
	public void setScreenReceiverActive(boolean active) {
		screenReceiverActive = active;
		schedule();
	}

	private void schedule() {
		// Cancelled first so a refresh is never pending twice; nothing is scheduled without an
		// active receiver and a loaded ad.
		mainHandler.removeCallbacks(refresh);
		if (screenReceiverActive && ready) {
			// The default 30 seconds gives 30000 ms.
			mainHandler.postDelayed(refresh, requestInterval * 1000L);
		}
	}
}
