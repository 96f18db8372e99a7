/*
 * Adapts a game-center SDK to the InterfaceUser plugin contract. Each user action is posted to the
 * main thread through PluginWrapper, then calls QH360Wrapper or starts a ContainerActivity intent
 * through Matrix, and reports back through UserWrapper.onActionResult as a numeric code plus a
 * message or data string. The constructor stores the context and itself in static fields that
 * every callback reads, then starts SDK initialisation. Login checks that initialisation succeeded
 * before calling the SDK. The anti-addiction query and real-name register start login instead when
 * no user is logged in.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserQH360 implements InterfaceUser
{
    /**
     * Static, so the context and adapter set by the most recently constructed instance are the
     * ones every callback of every instance uses.
     */
    private static Context mContext = null;
    protected static String TAG = "UserQH360";
    private static InterfaceUser mAdapter = null;
    /**
     * Read by LogD and handed to the SDK at the start of each login, so setDebugMode changes SDK
     * logging only from the next login on.
     */
    private static boolean isDebug = false;
    /**
     * Always writes to logcat whatever isDebug says, and also prints the stack trace to standard
     * error.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg) {
            if(!isDebug)
                return;
            Log.d(TAG, msg);
    }
	/**
	 * The keys are the optional function names isSupportFunction answers true for; the
	 * empty-string values are never read, only the presence of a key matters.
	 */
	private static final String SUPPORTFUNCTION_STRING = "{" +
		      "\"enterPlatform\":\"\"," +
		      "\"accountSwitch\":\"\"," +
		      "\"exit\":\"\"," +
		      "\"antiAddictionQuery\":\"\"," +
		      "\"realNameRegister\":\"\"" +
		    "}";

    public UserQH360(Context context)
    {
        mContext = context;
        mAdapter = this;
        // Init result is reported with code 0 on success and 1 on failure.
        configDeveloperInfo(Wrapper.getDeveloperInfo());
    }

    /**
     * Initialisation is posted to the main thread, so the constructor returns before the outcome
     * is known and callers only learn it later through onActionResult.
     */
    private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
    	PluginWrapper.runOnMainThread(new Runnable() {
								@Override
								public void run() {
				if (QH360Wrapper.initSDK(mContext, cpInfo)) {
					UserWrapper.onActionResult(mAdapter,
							0, "init success");
				} else {
					UserWrapper.onActionResult(mAdapter,
							1, "init failed");
				}
			}
		});
    }

	@Override
	public void login() {
		PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				// Reports code 1 and stops without calling the SDK when it says initialisation has
				// not succeeded.
				if (!QH360Wrapper.SDKInited()) {
					UserWrapper.onActionResult(mAdapter,
							1, "inited fialed!");
					return;
				}
				QH360Wrapper.setmDebug(isDebug);
				// 257 is the login mode passed to userLogin here; accountSwitch makes the same
				// call with 258.
				QH360Wrapper.userLogin(mContext, 257, new ILoginCallback() {
					
					@Override
					public void onSuccessed(int result, String data) {
						UserWrapper.onActionResult(mAdapter,
								2, data);
					}
					
					@Override
					public void onFailed(int errCode, String data) {
						// Failures split three ways: a non-null message with an error code other
						// than 1 reports code 3 with no data if the message is "timeout",
						// otherwise code 5 with the message; a null message or error code 1
						// reports code 6. For example errCode 4 with "network" gives code 5, while
						// errCode 1 with "timeout" gives code 6.
						if (data != null && errCode != 1) {
							if (data.equals("timeout")) {
								UserWrapper.onActionResult(mAdapter,
										3,
										null);
							} else {
								UserWrapper.onActionResult(mAdapter,
										5, data);
							}

						} else {
							UserWrapper.onActionResult(mAdapter,
									6, null);
						}
					
					}
				});
			}
		});
	}

	@Override
	public boolean isLogined() {
		return QH360Wrapper.isLogined();
	}

	@Override
	public String getUserID() {
		// Returns the empty string rather than null when no user is held; getUser is called once
		// for the check and again for the id.
		return QH360Wrapper.getUser()!=null?QH360Wrapper.getUser().getId():"";
	}


	@Override
	public void setDebugMode(boolean debug) {
		isDebug =debug;
	}

	@Override
	public String getPluginVersion() {
		return QH360Wrapper.getPluginVersion();
	}

	@Override
	public String getSDKVersion() {
		return QH360Wrapper.getSDKVersion();
	}

	@Override
	public String getPluginId() {
		return QH360Wrapper.getPluginId();
	}


	@Override
	public boolean isSupportFunction(String functionName) {
		try {
			// The constant is parsed on every call; isNull is true for an absent key, so only the
			// five listed names return true, e.g. "exit" gives true and "pay" gives false.
			JSONObject object = new JSONObject(SUPPORTFUNCTION_STRING);
			if (!object.isNull(functionName)) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
    public void exit() {
    	PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = getQuitIntent(QH360Wrapper.isLandscape(mContext));
				Matrix.invokeActivity(mContext, intent, new IDispatcherCallback() {
					
					@Override
					public void onFinished(String response) {
						
						try {
							JSONObject jsonObj = new JSONObject(response);
							// Both fields are required; if either is missing, getInt or getString
							// throws and the response is dropped after printing the stack trace.
							int whichBtn = jsonObj.getInt("which");
							String label = jsonObj.getString("label");
							// Only which == 2 is acted on: code 12 with the button label is
							// reported first, then Matrix is destroyed. Any other value reports
							// nothing and leaves the SDK running.
							switch(whichBtn){
							case 2:
								
								UserWrapper.onActionResult(mAdapter, 12, label);
								Matrix.destroy(mContext); 
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
    }
    
    /**
     * The intent helpers all build the same shape, a ContainerActivity intent whose Bundle holds a
     * fixed function_code plus orientation or user fields, and differ only in those extras.
     */
    private Intent getQuitIntent(boolean screenOrientation) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", screenOrientation);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	public void antiAddictionQuery() {
		// When no user is logged in this only starts login and the query is not run afterwards, so
		// the caller must call again once login has reported success.
		if (!isLogined()) {
			login();
		} else {
			PluginWrapper.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = getAntiAddictionIntent(
							QH360Wrapper.getUser().getId(),
							QH360Wrapper.getUser().getAccessToken());
					Matrix.execute(mContext, intent, new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							// the raw query result is passed on unchanged
							UserWrapper.onActionResult(mAdapter, 13, data);
						}
					});
				}
			});
			
		}
	}
	
	private Intent getAntiAddictionIntent(String user_id, String access_token) {  
		Bundle bundle = new Bundle();
		bundle.putString("access_token", access_token);
        bundle.putString("qihoo_user_id", user_id);
		bundle.putInt("function_code", 2052);
		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	public void realNameRegister() {
		// Same login gate as antiAddictionQuery. The register screen gets the current orientation,
		// a transparent login background and the current user's id, and the SDK's result string is
		// reported under code 14.
		if (!isLogined()) {
			login();
		} else {
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = getRealNameRegisterIntent(QH360Wrapper.isLandscape(mContext), true, QH360Wrapper.getUser().getId());
					Matrix.invokeActivity(mContext, intent, new IDispatcherCallback() {
						@Override
						public void onFinished(String result) {
							UserWrapper.onActionResult(mAdapter, 14, result);
						}
					});
				}
			});
		}
	}
	
	
	private Intent getRealNameRegisterIntent(boolean screenOrientation,boolean bgTransparent,String qihooUserId) {
		Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putBoolean("login_bg_transparent", bgTransparent);
        bundle.putString("qihoo_user_id", qihooUserId); 
        bundle.putInt("function_code", 260);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
		return intent;
	}
	public void accountSwitch() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Unlike login, this does not check SDKInited first. Success reports code 15 with
				// the SDK data; failures follow login's split but use code 16 in place of 5,
				// keeping 3 for "timeout" and 6 for a null message or error code 1.
				QH360Wrapper.userLogin(mContext, 258, new ILoginCallback() {
					
					@Override
					public void onSuccessed(int result, String data) {
						UserWrapper
								.onActionResult(
										mAdapter,
										15,
										data);
					}
					
					@Override
					public void onFailed(int errCode, String data) {
						if (data != null && errCode != 1) {
							if (data.equals("timeout")) {
								UserWrapper.onActionResult(mAdapter,
										3,
										null);
							} else {
								UserWrapper
										.onActionResult(
												mAdapter,
												16,
												data);
							}

						} else {
							UserWrapper.onActionResult(mAdapter,
									6, null);
						}
					}
				});
			}
		});
		
	}
	public void enterPlatform() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = getBBSIntent(QH360Wrapper.isLandscape(mContext));
				// A null callback is passed, so nothing is reported when the platform screen
				// closes.
				Matrix.invokeActivity(mContext, intent, null);
			}
		});
		
        
	}
	private Intent getBBSIntent(boolean screenOrientation) {
		Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putInt("function_code", 2049);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
		return intent;
	}
	private Intent getSettingIntent(boolean screenOrientation) {
		Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putInt("function_code", 2053);
        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
		return intent;
	}
 
}
