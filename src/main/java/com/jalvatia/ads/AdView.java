/*
 * Banner ad view that hands loading and display to a BannerAdCore, which renders into a
 * transparent FrameLayout child that this view adds to itself. Views built in code take an
 * Activity. Views inflated from XML must get an Activity context, read placementID and
 * loadAdOnCreate from attributes, and may start a load at once. A screen-state receiver is
 * registered while the window is visible and unregistered otherwise, and the core is told whether
 * it is active; most public methods forward straight to the core.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.AttributeReader;
import com.jalvatia.v4.impl.BannerAdCore;

public class AdView extends RelativeLayout implements AdController {
	static final String logTag = AdView.class.getName();
	BannerAdCore adCore = null;

	private ScreenStateReceiver screenReceiver = null;
	private Context context = null;
	{
		// Instance initialiser, so the receiver exists before any constructor body runs and is the
		// single object both register and unregister use.
		screenReceiver = new ScreenStateReceiver(this);
	}

	public AdView(Activity activity) {
		// The superclass gets the application context, but initView stores the activity itself in
		// the context field used for receivers and the keyguard check.
		super(activity.getApplicationContext());
		initView(activity, null);
	}

	public AdView(Activity activity, String placementID) {
		super(activity.getApplicationContext());
		initView(activity, placementID);
	}

	public AdView(Context context, AttributeSet attrs) throws PBException {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle)
			throws PBException {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}

	private void registerScreenReceiver() {
		PBLog.d(logTag, "register receiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(screenReceiver, filter);
		if (adCore != null)
			adCore.setScreenReceiverActive(true);
	}

	private void unregisterScreenReceiver() {
		try {
			PBLog.d(logTag, "unregister receiver");
			// Unregistering a receiver that is not registered throws; the catch reduces that to a
			// debug log, so a non-visible callback with no receiver registered is harmless.
			context.unregisterReceiver(screenReceiver);
			if (adCore != null)
				adCore.setScreenReceiverActive(false);
		} catch (Exception e) {
			PBLog.d(logTag, "unregister receiver failed");
		}
	}

	final boolean isKeyguardLocked() {
		KeyguardManager m = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return m.inKeyguardRestrictedInputMode();
	}

	void initView(Activity context, String placementID) {
		this.context = context;
		FrameLayout contentView = new FrameLayout(context);
		contentView.setFocusable(false);
		contentView.setHorizontalScrollBarEnabled(false);
		contentView.setVerticalScrollBarEnabled(false);
		contentView.setBackgroundColor(Color.TRANSPARENT);
		// The core gets this view as its controller, the activity, a placement id that may be
		// null, and the container it renders into; the container is then added at wrap-content
		// size.
		adCore = new BannerAdCore(this, context, placementID, contentView);
		addView(contentView, new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void initFromAttributes(Context context, AttributeSet attrs)
			throws PBException {
		// Rejected with code 2008 before anything is stored, so no core is created for a
		// non-Activity context.
		if (!(context instanceof Activity)) {
			throw new PBException(2008,
					"AdView was initialized with a Context that was not an Activity");
		}
		this.context = context;
		String placementID = null;
		// A missing or unreadable placementID is only logged and leaves the id null; the view is
		// still built.
		try {
			placementID = AttributeReader.getString("placementID", context,
					attrs, false);
		} catch (Exception e) {
			PBLog.w(logTag, "parse placementID from xml failed.");
		}
		boolean loadAdOnCreate = AttributeReader.getBoolean("loadAdOnCreate",
				context, attrs);

		initView((Activity) context, placementID);

		// An immediate load uses a default AdRequest.
		if (loadAdOnCreate) {
			loadAd(new AdRequest());
		}
	}

	public void destroy() {
		adCore.destroy();
	}

	public boolean isReady() {
		return adCore.isReady();
	}

	public void loadAd(AdRequest adRequest) {
		adCore.loadAd(adRequest);
	}

	public void loadCacheAd() {
		this.adCore.loadCacheAd();
	}

	public void loadInnerAd() {
		this.adCore.loadAdOfType(4);
	}

	public void loadPreDownAd() {
		this.adCore.preDownload();
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Both INVISIBLE and GONE unregister.
		if (visibility == VISIBLE) {
			registerScreenReceiver();
		} else {
			unregisterScreenReceiver();
		}
	}

	public void setAdListener(AdListener listener) {
		adCore.setAdListener(listener);
	}

	public void setDisplayTime(int time) {
		adCore.setDisplayTime(time);
	}

	public void setPublisherId(String publisherId) {
		if (adCore != null)
			adCore.setPublisherID(publisherId);
	}

	public void setRequestInterval(int time) {
		adCore.setRequestInterval(time);
	}
}
