package com.jalvatia.ads;

import com.jalvatia.listener.QueryPointsListener;

/** Background job that hands the offer wall's points to the listener on this thread. */
class QueryPointsTask implements Runnable {
	final OfferWallData offerWall;
	final QueryPointsListener listener;

	QueryPointsTask(OfferWallData offerWall, QueryPointsListener listener) {
		this.offerWall = offerWall;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The listener is called on whatever thread runs this task, right after the query returns.
		listener.onPointsQueried(offerWall.queryOfferWallPoints());
	}
}
