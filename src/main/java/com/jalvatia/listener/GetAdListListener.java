/*
 * Receives the parsed offer list, or the PBException that stopped the fetch.
 */
package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.exception.PBException;

import java.util.List;

public interface GetAdListListener {
	void getAdListSucceeded(List<OfferWallAdInfo> list);

	void getAdListFailed(PBException e);
}
