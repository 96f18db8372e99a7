package com.jalvatia.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stops the banner's refresh while the screen is off, and starts it again when it is usable. */
class ScreenStateReceiver extends BroadcastReceiver {
	private final AdView adView;

	ScreenStateReceiver(AdView adView) {
		this.adView = adView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to pause or resume before the banner has its core.
		if (adView.adCore == null) {
			return;
		}
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			adView.adCore.setScreenReceiverActive(false);
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || !adView.isKeyguardLocked()) {
			adView.adCore.setScreenReceiverActive(true);
		}
	}
}
