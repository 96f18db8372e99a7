package com.jalvatia.v4.impl;

import android.app.Activity;

import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.exception.PBException;

import java.util.List;

/** More games: the whole list of apps. */
public class MoreGameAdCore extends AdCore {
	public MoreGameAdCore(MoreGameAd ad, Activity context) {
		super(ad, context, 3);
	}

	@Override
	List<OfferWallAdInfo> shownAds() {
		// Every loaded ad is shown, one row each.
		return ads;
	}

	public void showActivity(Activity activity, String packageName) throws PBException {
		setContext(activity);
		show(content(activity), packageName);
	}

	/** Shows the list as asked from a banner (source 1). */
	public void showFromBanner(Activity activity) throws PBException {
		// "src" stays in params for every later request until changed.
		setSourceFrom(1);
		showActivity(activity, activity.getPackageName());
	}

	public void resetReady() {
		// Only the flag: the ads are kept, and show throws until the next load.
		ready = false;
	}

	/** Where the next request comes from. */
	public void setSourceFrom(int sourceFrom) {
		params.put("src", String.valueOf(sourceFrom));
	}
}
