/*
 * Fetches and tracks offer-wall ads. init stores the context, publisher id and app version, saves
 * the WebView user agent and sets up the event tracker, and must run before the other methods.
 * List and detail requests run on new threads through task objects that call back into parseAdList
 * or parseAdDetail, which leave the server's error code in errorCode for the task to read.
 * download and show attach lazily to the shared AdEngine, and points queries sum task coins either
 * synchronously or on a thread.
 */
package com.jalvatia.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jalvatia.engine.AdEngine;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.GetAdDetailListener;
import com.jalvatia.listener.GetAdListListener;
import com.jalvatia.listener.QueryPointsListener;
import com.jalvatia.response.TaskInfo;
import com.jalvatia.response.TaskListResponse;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.EventTracker;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.impl.OfferWallRequest;
import com.jalvatia.v4.impl.QueryPointsRequest;
import com.jalvatia.v4.net.HttpClientProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallData
{
  private String appVersion;
  Context context;
  private EventTracker tracker;
  private AdEngine engine;
  /**
   * Zero until a list request succeeds; OfferWallListTask sets it and download reports the time
   * elapsed since it.
   */
  long lastRequestTime = 0L;
  /**
   * Last server error seen by a parse: 0 for a success response, otherwise the "err" value, which
   * optInt makes 0 when the field is absent.
   */
  int errorCode;
  List<OfferWallAdInfo> adList;
  private String publisherId;
  private String userInfo;
  private static String userAgent = null;
  private static final String logTag = OfferWallData.class.getName();

  final List<OfferWallAdInfo> parseAdList(String content) {
    // Returns null for empty input, malformed JSON, a false "result" or a missing "datas" array,
    // and an empty list for an empty array. For example {"result":false,"err":7} sets errorCode 7
    // and returns null, while {"result":true,"datas":[]} sets 0 and returns an empty list. A
    // non-object element makes getJSONObject throw, so the whole list is dropped.
    if (!TextUtils.isEmpty(content)) {
      try {
        List<OfferWallAdInfo> ret = null;
        JSONObject json = new JSONObject(content);
        if (!json.optBoolean("result")) {
          this.errorCode = json.optInt("err");
        } else {
          this.errorCode = 0;
          JSONArray contents = json.optJSONArray("datas");
          if (contents != null) {
            ret = new ArrayList<OfferWallAdInfo>();
            for (int i = 0; i < contents.length(); i++) {
              JSONObject o = contents.getJSONObject(i);
              if (o != null) {
                ret.add(new OfferWallAdInfo(o));
              }
            }

          }

        }

        return ret;
      }
      catch (JSONException e) {
        e.printStackTrace(); }
    }
    return null;
  }

  final OfferWallAdDetail parseAdDetail(String detail)
  {
    OfferWallAdDetail ret = null;
    if (!TextUtils.isEmpty(detail)) {
      try {
        JSONObject json = new JSONObject(detail);
        if (!json.optBoolean("result")) {
          this.errorCode = json.optInt("err");
        } else {
          this.errorCode = 0;
          JSONArray contents = json.optJSONArray("datas");
          // Only the first element of "datas" becomes the detail; an empty or missing array
          // returns null with errorCode still 0.
          if ((contents != null) && (contents.length() != 0))
            ret = new OfferWallAdDetail(contents.getJSONObject(0));
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  public void destroy() {
    // Detaches from the engine and drops the list; download and show re-attach lazily, so the
    // object remains usable after destroy.
    if (this.engine != null) {
      this.engine.removeListener(this);
      this.engine = null;
    }
    this.adList = null;
  }

  public void download(String downloadUrl, String packageName) {
    if (this.engine == null) {
      this.engine = AdEngine.getInstance(this.context, null);
      this.engine.addListener(this);
    }
    // With no successful list request yet, lastRequestTime is 0, so the elapsed value is the whole
    // current epoch time in milliseconds.
    long elapsedTime = System.currentTimeMillis() - this.lastRequestTime;
    String trackParams = packageName + "&evt=10";
    trackParams = trackParams + "&adtype=6";
    // tracker is only set by init, so this call needs init to have run.
    this.tracker.track(elapsedTime, "", trackParams);
    // The packageName string is reused as the engine's query tail: for "com.x", publisher "p1" and
    // version "1.2" it becomes com.x&pid=p1&appv=1.2&adtype=6, with only the version URL-encoded.
    packageName = packageName + "&pid=" + this.publisherId;
    packageName = packageName + "&appv=" + Uri.encode(this.appVersion);
    packageName = packageName + "&adtype=6";
    this.engine.requestAd(downloadUrl, packageName);
  }

  public void getOfferWallDetail(String packageName, GetAdDetailListener adDetailListener)
  {
    OfferWallRequest adRequest = new OfferWallRequest();
    adRequest.setAdType(6);
    adRequest.setFormate("json");
    adRequest.setPublisherID(this.publisherId);
    try {
      // Re-reads the version on each call with the same 1.0 fallback init uses; detail requests
      // use ad type 6, while list requests use 5.
      adRequest.setAppVersion(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
    }
    catch (PackageManager.NameNotFoundException e) {
      adRequest.setAppVersion("1.0");
    }

    new Thread(new AdDetailTask(this, adRequest, packageName, adDetailListener)).start();
  }

  public void getOfferWallList(GetAdListListener listener)
  {
    // A null listener is only logged, since there is nothing to report to; a missing context or
    // publisher id fails with code 2011 on the caller's thread before any thread starts.
    if (listener == null) {
      PBLog.d(logTag, "Parameter listener cannot be null.");
      return;
    }
    if ((this.context == null) || (this.publisherId == null)) {
      PBException ex = new PBException(2011, "Context or publisherID is null.");
      listener.getAdListFailed(ex);
      return;
    }
    OfferWallRequest adRequest = new OfferWallRequest();
    adRequest.setAdType(5);
    adRequest.setFormate("json");
    adRequest.setPublisherID(this.publisherId);
    adRequest.setAppVersion(this.appVersion);
    // The task's listener callbacks run on this new thread, not on the caller's.
    new Thread(new OfferWallListTask(this, adRequest, listener)).start();
  }

  public void init(Context context, String publisherID)
  {
    this.context = context;
    this.publisherId = publisherID;
    try {
      this.appVersion = this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      this.appVersion = "1.0";
    }
    // A WebView is created only to read its default user agent, which is kept statically and saved
    // through DeviceInfo.
    WebView webview = new WebView(this.context);
    userAgent = webview.getSettings().getUserAgentString();
    DeviceInfo.saveUserAgent(this.context, userAgent);
    // The tracker is fetched and set up on the first init only; a later init with another
    // publisher id leaves it unchanged.
    if (this.tracker == null) {
      this.tracker = EventTracker.getInstance(this.context);
      this.tracker.setup(this.publisherId, this.appVersion, "");
    }
  }

  public double queryOfferWallPoints() {
    QueryPointsRequest adRequest = new QueryPointsRequest();
    adRequest.setAdType(6);
    adRequest.setPublisherID(this.publisherId);
    adRequest.setAppVersion(this.appVersion);
    adRequest.setFormate("2");
    // The GET runs on the calling thread and blocks until it returns. Any exception, or a response
    // that is not a success, yields 0.0; otherwise coins are summed, so tasks worth 10 and 2.5
    // return 12.5.
    String url = adRequest.getUrl() + adRequest.getGetMethodUrl();
    double points = 0.0;
    try {
      String response = HttpClientProvider.getClient(this.context).request(String.class, url, "GET", null);
      TaskListResponse listResponse = new TaskListResponse();
      listResponse.parse(response);
      if (listResponse.isSuccess()) {
        TaskInfo[] tasks = listResponse.getTasks();
        if ((tasks != null) && (tasks.length != 0)) {
          for (TaskInfo task : tasks) {
            points += task.getCoins();
          }
        }
      }
    } catch (Exception e) {
      PBLog.d(logTag, "moregame getmore failed:" + (TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage()));
    }
    return points;
  }

  public void queryOfferWallPoints(QueryPointsListener listener) {
    // Asynchronous form: a QueryPointsTask gets this object and the listener and runs on a new
    // thread.
    new Thread(new QueryPointsTask(this, listener)).start();
  }

  public void setUserInfo(String user) {
    this.userInfo = user;
  }

  public void show(String packageName) {
    if (this.engine == null) {
      this.engine = AdEngine.getInstance(this.context, null);
      this.engine.addListener(this);
    }
    this.tracker.track(6, packageName, "");
  }
}
