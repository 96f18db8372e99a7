package com.jalvatia.ads;

import com.jalvatia.listener.AdListener;

/** What every ad format offers. */
public interface AdController {
	void destroy();

	boolean isReady();

	/**
	 * Starts fetching an ad; the outcome goes to the listener set by setAdListener.
	 */
	void loadAd(AdRequest adRequest);

	void setAdListener(AdListener listener);

	void setPublisherId(String publisherId);
}
