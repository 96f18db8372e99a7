/*
 * Performs one offer-wall list request on its own thread and reports the result to the listener
 * from that same thread, keeping the parsed list, error code and success time in the shared
 * OfferWallData.
 */
package com.jalvatia.ads;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.v4.impl.OfferWallRequest;
import com.jalvatia.v4.net.HttpClientProvider;

class OfferWallListTask
  implements Runnable
{
  final OfferWallData offerWall;
  final OfferWallRequest request;
  final GetAdListListener listener;

  OfferWallListTask(OfferWallData offerWall, OfferWallRequest request, GetAdListListener listener)
  {
    this.offerWall = offerWall;
    this.request = request;
    this.listener = listener;
  }

  @Override
  public void run() {
    String url = this.request.getUrl() + this.request.getGetMethodUrl();
    try {
      String response = HttpClientProvider.getClient(this.offerWall.context).request(String.class, url, "GET", null);
      // The parsed result replaces adList even when it is null, so a failed request clears any
      // earlier list.
      this.offerWall.adList = this.offerWall.parseAdList(response);
      PBException ex;
      if (this.offerWall.adList == null) {
        // A null list with errorCode 0 means no usable data and maps to 2002 "Return null";
        // otherwise the server code is used with an empty message, e.g. err 7 gives PBException(7,
        // "").
        ex = new PBException(this.offerWall.errorCode == 0 ? 2002 : this.offerWall.errorCode, this.offerWall.errorCode == 0 ? "Return null" : "");
        this.listener.getAdListFailed(ex);
      } else {
        this.listener.getAdListSucceeded(this.offerWall.adList);
        // Set after the callback returns, so a download made inside getAdListSucceeded still
        // measures from the previous time.
        this.offerWall.lastRequestTime = System.currentTimeMillis();
      }
    } catch (PBException ex) {
      this.listener.getAdListFailed(ex);
    }
  }
}
