package com.jalvatia.v4.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvatia.ads.InterstitialAd;
import com.jalvatia.exception.PBException;

/** An interstitial: shown over a view with a close button, the next one loaded when it closes. */
public class InterstitialAdCore extends AdCore {
	private int closeMode = 0;
	private boolean reloadAfterClose = true;
	private boolean showOnLoad = false;

	public InterstitialAdCore(InterstitialAd ad, Activity context) {
		super(ad, context, 2);
	}

	/** 0: a close button; any other: none. */
	public void setCloseMode(int mode) {
		closeMode = mode;
	}

	public void disableReloadAfterClose() {
		reloadAfterClose = false;
	}

	@Override
	public void show(ViewGroup rootView, String packageName) throws PBException {
		// The close button is added after super.show built the rows, so it sits below them.
		super.show(rootView, packageName);
		if (closeMode == 0) {
			Button close = new Button(context);
			close.setText("Close");
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			shownView.addView(close);
		}
	}

	@Override
	public void dismiss() {
		// Checked before super.dismiss, which clears shownView.
		boolean shown = shownView != null;
		super.dismiss();
		if (shown && reloadAfterClose) {
			// The reloaded ad is not shown by itself unless showInnerAd set showOnLoad.
			loadAd(null);
		}
	}

	/** Loads an ad of that type and shows it over the Activity. */
	public void showInnerAd(Activity activity, int type) {
		setContext(activity);
		// Consumed by the next successful load; a failed load leaves it set.
		showOnLoad = true;
		load(type);
	}

	@Override
	void adLoaded() {
		if (showOnLoad) {
			// Cleared before showing, so reloads after a close do not reopen the ad.
			showOnLoad = false;
			try {
				show(content(context), context.getPackageName());
			} catch (PBException e) {
				// ready: not thrown
			}
		}
	}

	public void showPreAd(Activity activity, double coins, String packageName) {
		try {
			showFloatView(activity, coins, packageName);
		} catch (PBException e) {
			// Not being ready reaches the listener as onAdFailed instead of an exception.
			if (listener != null) {
				listener.onAdFailed(e);
			}
		}
	}
}
