/*
 * Public offer-wall facade over a single OfferWallAdCore kept in a static field and shared by
 * every instance. Under a class lock, the first constructor creates the core with itself as
 * controller, and each later one only points it at its own activity. Points queries, listeners and
 * user info therefore act on shared state, and every method forwards to the core.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.PointsChangeListener;
import com.jalvatia.v4.impl.OfferWallAdCore;

public class OfferWallAd
  implements AdController
{
  private static OfferWallAdCore core = null;

  public OfferWallAd(Activity activity) {
    synchronized (OfferWallAd.class)
    {
      if (core == null) {
        // Created only once, so the controller inside the core remains the first instance built.
        core = new OfferWallAdCore(this, activity);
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

  public double queryPoints()
  {
    return core.queryPoints();
  }

  public void setAdListener(AdListener listener)
  {
    core.setAdListener(listener);
  }

  public void setPointsChangeListener(PointsChangeListener listener)
  {
    core.setPointsChangeListener(listener);
  }

  public void setPublisherId(String publisherID)
  {
    core.setPublisherID(publisherID);
  }

  public void setUserInfo(String user)
  {
    core.setUserInfo(user);
  }

  public void show(ViewGroup rootView, String packageName) throws PBException
  {
    core.show(rootView, packageName);
  }

  public void showFloatView(Activity activity, double coins, String packageName)
    throws PBException
  {
    core.showFloatView(activity, coins, packageName);
  }
}
