/*
 * Offer-wall format: loading, show tracking and clicks all go through one OfferWallData instead of
 * the base HTTP request and EventTracker, and the whole list is shown rather than one ad. It also
 * keeps a points total: queryPoints compares the fresh value with the last one and tells the
 * PointsChangeListener on a change. setPublisherID is what passes the context and id to data.init.
 */
package com.jalvatia.v4.impl;

import android.app.Activity;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.ads.OfferWallData;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.listener.PointsChangeListener;

import java.util.List;

/** The offer wall: OfferWallData's offers, downloaded and tracked through it. */
public class OfferWallAdCore extends AdCore {
	/**
	 * Lives as long as this core; destroy also destroys it.
	 */
	private final OfferWallData data = new OfferWallData();
	private PointsChangeListener pointsListener;
	private double points = 0;

	public OfferWallAdCore(OfferWallAd ad, Activity context) {
		super(ad, context, 5);
	}

	@Override
	public void setPublisherID(String publisherId) {
		super.setPublisherID(publisherId);
		data.init(context, publisherId);
	}

	@Override
	public void loadAd(AdRequest adRequest) {
		data.getOfferWallList(new GetAdListListener() {
			@Override
			public void getAdListSucceeded(List<OfferWallAdInfo> list) {
				// Results still go through onLoaded, so the listener hears them on the main
				// thread; a failure passes null, which onLoaded treats as no ads.
				onLoaded(list, null);
			}

			@Override
			public void getAdListFailed(PBException e) {
				onLoaded(null, e);
			}
		});
	}

	@Override
	List<OfferWallAdInfo> shownAds() {
		return ads;
	}

	@Override
	void track(String packageName) {
		data.show(packageName);
	}

	@Override
	void onAdClicked(OfferWallAdInfo ad) {
		data.download(ad.getDownloadUrl(), ad.getPackageName());
	}

	/** The points of the completed offers; the listener hears when they changed. */
	public double queryPoints() {
		double now = data.queryOfferWallPoints();
		// points starts at 0, so the first query reports any nonzero value; e.g. 0 then 12.5 calls
		// onPointsChanged(12.5), and a second 12.5 calls nothing.
		if (now != points && pointsListener != null) {
			pointsListener.onPointsChanged(now);
		}
		// Stored even without a listener, so a listener set later hears only later changes.
		points = now;
		return now;
	}

	public void setPointsChangeListener(PointsChangeListener listener) {
		pointsListener = listener;
	}

	public void setUserInfo(String user) {
		data.setUserInfo(user);
	}

	@Override
	public void destroy() {
		super.destroy();
		data.destroy();
	}
}
