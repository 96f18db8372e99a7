/*
 * Holds the 360 SDK session as process-wide static state: init flag, login switches, access token,
 * login status and parsed user info. initSDK reads the switches from the developer info table and
 * initializes the SDK once. userLogin opens the SDK login screen on the main thread; a returned
 * token is then exchanged with a server in parseAuthorizationCode, and only that server's ok reply
 * sets mLogined and mUserInfo. Callers check SDKInited, networkReachable and isLogined before a
 * purchase.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class QH360Wrapper {

	private static boolean mInited = false;
	/**
	 * Set as soon as the login screen returns a token, before the server exchange; no failure path
	 * resets it.
	 */
	static String mToken = null;
	private static boolean mDebug = false;
	static boolean mIsAutoLoginSwitch = true;
	private static boolean mIsHideWellcom = true;
	private static boolean mIsAutoLoginNoUI = true;
	private static boolean mIsALFailedShowLogin = true;
	/**
	 * mLogined and mUserInfo are set together on an ok exchange and cleared together on most login
	 * failures; errno -1 and exchange failures leave them as they were.
	 */
	static boolean mLogined = false;
	static QihooUserInfo mUserInfo = null;

	private static void LogE(String msg, Exception e) {
		Log.e("QH360Wrapper", msg == null ? "" : msg, e);
		e.printStackTrace();
	}

	private static void LogD(String msg) {
		if (mDebug) {
			Log.d("QH360Wrapper", msg == null ? "" : msg);
		}
	}

	public static boolean initSDK(Context ctx, Hashtable<String, String> cpInfo) {
		// Runs once per process; later calls skip the block and return true, unless
		// setInited(false) has reset the flag.
		if (!mInited) {

			// 日志中不输出密钥
			Hashtable<String, String> logInfo = new Hashtable<String, String>(cpInfo);
			logInfo.remove("uApiSecret");
			LogD("developInfo:" + logInfo.toString());
			try {
				// Class.forName loads and initializes AsyncTask on the thread that calls initSDK.
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				String autoLoginSwitch = cpInfo.get("QHAutoLoginSwitch");
				// Each switch is true only for the exact string "true"; a missing key or a value
				// such as "TRUE" gives false.
				mIsAutoLoginSwitch = autoLoginSwitch != null && autoLoginSwitch.equals("true");
				
				String hideWellcom = cpInfo.get("QHHideWellcom");
				mIsHideWellcom = hideWellcom != null && hideWellcom.equals("true");
				
				String autoLoginNoUI = cpInfo.get("QHAutoLoginNoUI");
				mIsAutoLoginNoUI = autoLoginNoUI != null && autoLoginNoUI.equals("true");
				
				String ALFailedShowLogin = cpInfo.get("QHALFailedShowLogin");
				mIsALFailedShowLogin = ALFailedShowLogin != null && ALFailedShowLogin.equals("true");
				
			} catch (Exception e) {
				LogE("some data in developInfo are empty", e);
			}
			
			
			// The cast requires an Activity; an exception here propagates out of initSDK and
			// leaves mInited false.
			Matrix.init((Activity) ctx);
			
			mInited = true;
		}
		return mInited;
	}

	public static String getSDKVersion() {
		return "1.1.0";// 返回写死版本号
	}

	public static String getPluginVersion() {
		return "2.1.1";
	}

	public static String getPluginId() {
		return "000023";
	}

	public static boolean isLandscape(Context ctx) {
		final Configuration config = ctx.getResources().getConfiguration();
		final int orig = config.orientation;
		final int hint = Configuration.ORIENTATION_SQUARE;
		// hint is fixed to square, so the first clause never holds and the result is true only
		// when the current orientation is landscape.
		boolean defOrigLand = ((hint == Configuration.ORIENTATION_LANDSCAPE && orig == Configuration.ORIENTATION_SQUARE) || orig == Configuration.ORIENTATION_LANDSCAPE);

		return defOrigLand;
	}


	public static void userLogin(final Context ctx, final int mode, final ILoginCallback callback) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				final Intent intent = new Intent(ctx, ContainerActivity.class);
				// mode becomes the function_code extra read by ContainerActivity.
				intent.putExtra("function_code", mode);
				intent.putExtra("screen_orientation", QH360Wrapper.isLandscape(ctx));
				intent.putExtra("show_autologin_switch", mIsAutoLoginSwitch);

				Matrix.invokeActivity(ctx, intent, new IDispatcherCallback() {

					@Override
					public void onFinished(String data) {
						Log.d("QH360Wrapper", " data:" + data);
						// With no data the callback gets code 1 and a null message, which
						// IAPOnlineQH360 reports as a user cancel.
						if (data == null) {
							mLogined = false;
							mUserInfo = null;
							callback.onFailed(1, data);
						} else {
							try {
								JSONObject json = new JSONObject(data);
								// optInt gives 0 when errno is absent, so a reply without errno
								// takes the success path.
								int errCode = json.optInt("errno");
								switch (errCode) {
								case 0:
									String dataString = json.optString("data");
									TokenInfo tokenInfo = TokenInfo.parseJson(dataString); // 解析授权码
									mToken = tokenInfo.getAccessToken();
									// Login is not complete yet; mLogined changes only when the
									// exchange replies ok.
									parseAuthorizationCode(ctx, callback, mToken); // 通过
																						// rest接口端换取json信息
									break;
								// The raw data goes back as the message, and the earlier login
								// state is left in place.
								case -1:
									callback.onFailed(1, data);
									break;
								default:
									mLogined = false;
									mUserInfo = null;
									callback.onFailed(0, "");
									break;
								}
							} catch (Exception e) {
								mLogined = false;
								mUserInfo = null;
								callback.onFailed(0, e.getMessage());
								e.printStackTrace();
							}
						}
					}
				});
			}

		});

	}

	public static boolean SDKInited() {
		return mInited;
	}
	

	public static void setInited(boolean inited) {
		mInited = inited;
	}

	public static boolean isLogined() {
		return mLogined;
	}

	public static QihooUserInfo getUser() {
		return mUserInfo;
	}


	public static void setmDebug(boolean mDebug) {
		QH360Wrapper.mDebug = mDebug;
	}

	public static String getmToken() {
		return mToken;
	}
	
    public static boolean networkReachable(Context ctx) { 
        boolean bRet = false; 
        try { 
        	ConnectivityManager conn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            // No active network, or an exception such as a missing permission, gives false.
            if (netInfo == null) { 
                bRet = false; 
            } else { 
                bRet = netInfo.isAvailable();
            } 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return bRet; 
    }
    
    public static void parseAuthorizationCode(Context ctx, final ILoginCallback callback, String code) {
		Hashtable<String, String> codeInfo = new Hashtable<String, String>();
		codeInfo.put("channel", "360");
		// The server URL and the key pair come from the same developer info table used at init.
		codeInfo.put("server_url", Wrapper.getDeveloperInfo().get("oauthLoginServer"));
		codeInfo.put("token", code);
		codeInfo.put("uapi_key", Wrapper.getDeveloperInfo().get("uApiKey"));
		codeInfo.put("uapi_secret", Wrapper.getDeveloperInfo().get("uApiSecret"));

		if (mDebug) {
			// 日志中不输出密钥和令牌
			Hashtable<String, String> logInfo = new Hashtable<String, String>(codeInfo);
			// Only the logged copy drops the secret and the token; codeInfo is sent in full.
			logInfo.remove("uapi_secret");
			logInfo.remove("token");
			Log.e("QH360", "get accesstoken params: " + logInfo.toString());
		}
		
		UserWrapper.getAccessToken(ctx, codeInfo, new SdkHttpListener() {
			@Override
			public void onResponse(String response) {
				try {
					if (mDebug) {
						Log.e("QH360", "response: " + response);
					}
					
					JSONObject jsonObj = new JSONObject(response);
					// optString returns an empty string rather than null for an absent key, so a
					// missing status fails the ok check and ext becomes "".
					String status = jsonObj.optString("status");
					if (status != null && status.equals("ok")) {
						mLogined = true;
						// mUserInfo is built from the whole response, then given the token from
						// the login screen.
						mUserInfo = QihooUserInfo.parseJson(response);
						String ext = jsonObj.optString("ext");
						if (ext == null)
							ext = "";
						mUserInfo.setAccessToken(mToken);
						callback.onSuccessed(0, ext);
					} else {
						callback.onFailed(0, "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed(0, e.getMessage());
				}
			}

			@Override
			public void onError() {
				// Any failed exchange is reported as code 0 with "timeout"; mLogined and mUserInfo
				// stay as they were.
				callback.onFailed(0, "timeout");
			}
		});
	}
}
