/*
 * Receives one offer's parsed detail, or the PBException that stopped the lookup.
 */
package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdDetail;
import com.jalvatia.exception.PBException;

public interface GetAdDetailListener {
	void getAdDetailSucceeded(OfferWallAdDetail detail);

	void getAdDetailFailed(PBException e);
}
