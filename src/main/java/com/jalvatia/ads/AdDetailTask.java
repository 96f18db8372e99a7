/*
 * Runnable that builds the detail URL from the offer-wall request and the package name, fetches it
 * with the shared HTTP client, and has OfferWallData parse the reply. Every path ends in one
 * listener call, success or failure, on the thread that runs the task.
 */
package com.jalvatia.ads;

import android.net.Uri;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdDetailListener;
import com.jalvatia.v4.impl.OfferWallRequest;
import com.jalvatia.v4.net.HttpClientProvider;

/** Background job that loads one offer's detail and reports it to the listener on this thread. */
class AdDetailTask implements Runnable {
	final OfferWallData offerWall;
	final OfferWallRequest request;
	final String packageName;
	final GetAdDetailListener listener;

	AdDetailTask(OfferWallData offerWall, OfferWallRequest request, String packageName, GetAdDetailListener listener) {
		this.offerWall = offerWall;
		this.request = request;
		this.packageName = packageName;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Uri.encode escapes the package name, so characters such as & or spaces can't break the
		// query.
		String url = request.getUrl() + request.getGetMethodUrl() + "&pkg=" + Uri.encode(packageName);
		try {
			String response = HttpClientProvider.getClient(offerWall.context).request(String.class, url, "GET", null);
			OfferWallAdDetail detail = offerWall.parseAdDetail(response);
			if (detail == null) {
				// A null parse with errorCode 0 reports code 2002 with "Return null"; any other
				// errorCode is passed on with an empty message.
				listener.getAdDetailFailed(new PBException(offerWall.errorCode == 0 ? 2002 : offerWall.errorCode,
						offerWall.errorCode == 0 ? "Return null" : ""));
			} else {
				listener.getAdDetailSucceeded(detail);
			}
		} catch (PBException ex) {
			listener.getAdDetailFailed(ex);
		}
	}
}
