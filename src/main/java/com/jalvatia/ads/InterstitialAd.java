/*
 * Public interstitial facade over a single InterstitialAdCore held in a static field and shared by
 * every instance. Under a class lock, the first constructor creates the core with itself as
 * controller. Each later instance only points the shared core at its own activity, so listeners
 * and settings applied through any instance affect all of them. All other methods forward to the
 * core.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.v4.impl.InterstitialAdCore;

public class InterstitialAd implements AdController
{
  private static InterstitialAdCore core = null;

  public InterstitialAd(Activity context)
  {
    synchronized (InterstitialAd.class)
    {
      // Created only once, so the controller inside the core stays the first instance even after
      // later ones are built.
      if (core == null) {
        core = new InterstitialAdCore(this, context);
      }
      core.setContext(context);
    }
  }

  public void destroy() {
    core.destroy();
  }

  public void dismiss() {
    core.dismiss();
  }

  public void donotReloadAfterClose()
  {
    core.disableReloadAfterClose();
  }

  public boolean isReady()
  {
    return core.isReady();
  }

  public void loadAd(AdRequest adRequest) {
    core.loadAd(adRequest);
  }

  public void setAdListener(AdListener listener) {
    core.setAdListener(listener);
  }

  public void setCloseMode(int mode)
  {
    core.setCloseMode(mode);
  }

  public void setDisplayTime(int seconds)
  {
    core.setDisplayTime(seconds);
  }

  public void setPublisherId(String publisherId)
  {
    core.setPublisherID(publisherId);
  }

  public void show(ViewGroup rootView, String packageName)
    throws PBException
  {
    core.show(rootView, packageName);
  }

  public void showFloatView(Activity activity, double coins, String packageName)
    throws PBException
  {
    core.showFloatView(activity, coins, packageName);
  }

  public void showInnerAd(Activity activity)
  {
    // Passes type 4, the same value AdView.loadInnerAd loads.
    core.showInnerAd(activity, 4);
  }

  public void showPreAd(Activity activity, double coins)
  {
    // The package name is always passed as an empty string.
    core.showPreAd(activity, coins, "");
  }
}
