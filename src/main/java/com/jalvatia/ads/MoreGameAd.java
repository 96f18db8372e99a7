/*
 * Public more-games facade over a single MoreGameAdCore kept in a static field and shared by every
 * instance. Under a class lock, the first constructor creates the core with itself as controller.
 * Each later instance only updates the shared core's activity, so listeners, source and publisher
 * settings applied through any instance apply to all. All other methods forward to the core.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.v4.impl.MoreGameAdCore;

public class MoreGameAd
  implements AdController
{
  private static MoreGameAdCore core = null;

  public MoreGameAd(Activity activity)
  {
    synchronized (MoreGameAd.class)
    {
      // Created only once, so the controller inside the core remains the first instance built.
      if (core == null) {
        core = new MoreGameAdCore(this, activity);
      }
      core.setContext(activity);
    }
  }

  public void destroy() {
    core.destroy();
  }

  public void dismiss() {
    core.dismiss();
  }

  public boolean isReady() {
    return core.isReady();
  }

  public synchronized void loadAd(AdRequest adRequest) {
    core.loadAd(adRequest);
  }

  public void moregameFromBanner(Activity activity)
    throws PBException
  {
    core.showFromBanner(activity);
  }

  public void resetReady()
  {
    core.resetReady();
  }

  public void setAdListener(AdListener listener) {
    core.setAdListener(listener);
  }

  public void setPublisherId(String publisherId) {
    // The null check cannot fire after construction, because the constructor always leaves a core
    // set.
    if (core != null)
      core.setPublisherID(publisherId);
  }

  public void setSourceFrom(int sourceFrom)
  {
    core.setSourceFrom(sourceFrom);
  }

  public void show(ViewGroup rootView, String packageName)
    throws PBException
  {
    core.show(rootView, packageName);
  }

  public void showActivity(Activity activity, String packageName)
    throws PBException
  {
    core.showActivity(activity, packageName);
  }

  public void showFloatView(Activity activity, double coins, String packageName)
    throws PBException
  {
    core.showFloatView(activity, coins, packageName);
  }

  public void updateBtnState() {
    core.updateBtnState();
  }
}
