package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/** Hears an ad format's events, on the main thread. */
public interface AdListener {
	void onAdReceived();

	void onAdFailed(PBException e);

	void onAdShown();

	void onAdDismissed();
}
