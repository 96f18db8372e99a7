/*
 * Runs an in-app purchase through the 360 SDK. The constructor stores the Activity and itself in
 * static fields, then schedules SDK init on the main thread and reports the outcome through
 * payResult. payForProduct saves the product table in curProductInfo and, on the main thread,
 * checks init, network and login; a login that succeeds resumes from that saved table. getOrderId
 * asks the server for an order id, and getPayIntent then opens the SDK pay screen with it and maps
 * the screen's error_code to a result code. Each outcome reaches IAPWrapper.onPayResult through
 * payResult.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineQH360 implements InterfaceIAP {

	private static final String LOG_TAG = "IAPOnlineQH360";
	
	/**
	 * Static and shared by all instances, so each construction overwrites it and later SDK calls
	 * use the Activity from the most recent constructor.
	 */
	private static Activity mContext = null;

	/**
	 * Passed to IAPWrapper.onPayResult as the source of each result; the constructor assigns it
	 * before configDeveloperInfo can call payResult.
	 */
	private static IAPOnlineQH360 mAdapter = null;
	private static boolean bDebug = false;

	private static String defaultNotifyUrl = "http://pay.elravik.com/v5/QihuPayNotice/qihuPayNotice/";
	private static String notifyUrl = "";
	private static String mAppName = null;
	private static String mOrderId = null;
	private static String mExchangeRate = null;
	/**
	 * Keeps the table from the latest payForProduct so the login callback can resume the purchase
	 * with it; a second call before login finishes replaces it.
	 */
	private static Hashtable<String, String> curProductInfo = null;

	
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public IAPOnlineQH360(Context context) {
		// The cast requires an Activity; any other Context throws ClassCastException here.
		mContext = (Activity) context;
		mAdapter = this;

		// 初始化开发者信息
		configDeveloperInfo(Wrapper.getDeveloperInfo());
	}

	/**
	 * 读取开发者信息并在主线程初始化 360 SDK
	 */
	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		try {
			// The key is the simple class name plus "_notify_url", so it reads
			// IAPOnlineQH360_notify_url; a missing or empty value falls back to defaultNotifyUrl.
			String keyString = mAdapter.getClass().getSimpleName() + "_notify_url";
			if (cpInfo.containsKey(keyString) && !cpInfo.get(keyString).isEmpty()) {
				notifyUrl = cpInfo.get(keyString);
			} else {
				notifyUrl = defaultNotifyUrl;
			}

			// Either value may be null when absent; both are copied into the pay Bundle as they
			// are.
			mAppName = cpInfo.get("QHAppName");
			mExchangeRate = cpInfo.get("QHExchangeRate");
			// Init runs later on the main thread, so SDKInited() stays false until this runnable
			// has run.
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					boolean isSuccess = QH360Wrapper.initSDK(mContext, cpInfo);
					if (isSuccess) {
						payResult(5, "init success");
					}else{
						payResult(6, "init failed");
					}
				}
			});
		} catch (Exception e) {
			LogE("Developer info error", e);
			payResult(6, null);
		}
	}

	@Override
	public void payForProduct(final Hashtable<String, String> info) {
		LogD("payForProduct invoked " + info.toString());
		LogD(notifyUrl);
		
		curProductInfo = info;
		
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The checks run in order, so an uninitialized SDK is reported before network or
				// product problems; only when all pass does it log in or go straight to the order
				// request.
				if (!QH360Wrapper.SDKInited()) {
					payResult(6, "inited fialed!");
				}else if (!QH360Wrapper.networkReachable(mContext)) {
					payResult(1, "network is unreachable");
				}else if (curProductInfo == null) {
					payResult(1, "product is null");
				}else{
					if (!QH360Wrapper.isLogined()) {
						userLogin();
					} else {
						getOrderId(curProductInfo);
					}
				}

			}
		});

	}
	
	public void userLogin(){
		// Success continues with curProductInfo as saved by payForProduct, not with a table passed
		// in.
		QH360Wrapper.userLogin(mContext, 257, new ILoginCallback() {
			
			@Override
			public void onSuccessed(int code, String message) {
				getOrderId(curProductInfo);
			}
			
			@Override
			public void onFailed(int code, String message) {
				// QH360Wrapper passes a null message when the login screen returns no data,
				// reported here as a user cancel.
				if (message==null) {
					payResult(1,"User Canceled");
				}else{
					payResult(1,message);
				}
				
			}
		});
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return QH360Wrapper.getSDKVersion();
	}

	/**
	 * @param ret
	 *            返回码
	 * @param msg
	 *            返回的消息
	 */
	private static void payResult(int ret, String msg) {
		IAPWrapper.onPayResult(mAdapter, ret, msg);
		LogD("IAPOnlineQH360 result : " + ret + " msg : " + msg);
	}

	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	private void getOrderId(Hashtable<String, String> productInfo) {
		String id, strName, strPrice, strCount, strRole_Id, strRole_Name, strServer_id;
		id = productInfo.get("Product_Id");
		strName = productInfo.get("Product_Name");
		strPrice = productInfo.get("Product_Price");
		strCount = productInfo.get("Product_Count");
		strRole_Id = productInfo.get("Role_Id");
		strRole_Name = productInfo.get("Role_Name");
		strServer_id = productInfo.get("Server_Id");
		
		// All seven fields are required; EXT is optional and is sent as private_data only when
		// present.
		if (id==null||strName==null||strPrice==null||strCount==null||strRole_Id==null||strRole_Name==null||strServer_id==null) {
			payResult(4, "something is null");
			return;
		}
		
		final String strExt = productInfo.get("EXT");

		int defaultCount = 1;
		// A parsed count below 1 falls back to 1; a non-numeric string makes parseInt throw
		// NumberFormatException.
		int count = (Integer.parseInt(strCount) >= 1) ? Integer.parseInt(strCount) : defaultCount;
		BigDecimal price = new BigDecimal(strPrice);
		// BigDecimal keeps the total exact: price "6.00" with count 3 gives 18.00, sent as money
		// "18.00".
		final BigDecimal money = price.multiply(BigDecimal.valueOf(count));

		Hashtable<String, String> orderInfo = new Hashtable<String, String>();
		orderInfo.put("uapi_key", Wrapper.getDeveloperInfo().get("uApiKey"));
		orderInfo.put("uapi_secret", Wrapper.getDeveloperInfo().get("uApiSecret"));
		orderInfo.put("order_type", "97");
		orderInfo.put("money", money.toPlainString());
		orderInfo.put("coin_num", strCount);
		orderInfo.put("game_user_id", strRole_Id);
		orderInfo.put("game_server_id", strServer_id);
		orderInfo.put("product_id", id);
		// getUser() is filled only by a successful login, which payForProduct and userLogin ensure
		// before calling this.
		orderInfo.put("user_id", QH360Wrapper.getUser().getId());
		orderInfo.put("product_name", strName);
		if (strExt != null) {
			orderInfo.put("private_data", strExt);
		}
		IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {
			@Override
			public void onResponse(String response) {
				LogD(response);

				try {
					JSONObject jsonObject = new JSONObject(response);
					// getString throws JSONException when status is missing, which the catch
					// reports as code 1.
					String status = jsonObject.getString("status");

					if (status != null && status.equals("ok")) {
						JSONObject data = jsonObject.getJSONObject("data");
						mOrderId = data.getString("order_id");

						// 需要传递的单位为分
						String payMoney = String.valueOf(money.movePointRight(2).intValue());

						getPayIntent(mOrderId, id, strName, strRole_Id, strRole_Name, payMoney, strExt);
					} else {

						payResult(1, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					payResult(1, null);
				}

			}

			@Override
			public void onError() {
				// A failed order request is reported as code 3, unlike the code 1 used for a bad
				// reply.
				payResult(3, null);
			}
		});
	}

	private void getPayIntent(String orderId, String productId, final String productName, String roleId, final String roleName, String productPrice, String strExt) {
		Bundle bundle = new Bundle();
		// amount must already be in fen, as computed in getOrderId.
		bundle.putBoolean("screen_orientation",QH360Wrapper.isLandscape(mContext)); // 横屏竖屏
		bundle.putString("access_token", QH360Wrapper.getmToken()); // 登录成功后获取的 access token
		bundle.putString("qihoo_user_id", QH360Wrapper.getUser().getId()); // 360 用户 ID
		bundle.putString("amount", productPrice); // 单位为分
		bundle.putString("rate", mExchangeRate); // 兑换比例
		bundle.putString("product_name", productName); // 商品名称
		bundle.putString("product_id", productId); // 商品 ID
		bundle.putString("notify_uri", notifyUrl); // 支付结果通知地址
		bundle.putString("app_name", mAppName); // 游戏名称
		bundle.putString("app_user_name", roleName); // 角色名称
		bundle.putString("app_user_id", roleId); // 角色 ID
		bundle.putString("app_order_id", orderId); // 订单号
		// A null or empty EXT leaves app_ext_1 out of the Bundle.
		if (!TextUtils.isEmpty(strExt)) {
			bundle.putString("app_ext_1", strExt);
		}
		bundle.putInt("function_code", 1025);
		final Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);
		// invokeActivity starts an Activity, so it runs on the main thread; its result arrives in
		// onFinished.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					Matrix.invokeActivity(mContext, intent, new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							Log.d("mPayCallback, data is ", data);
							try {
								JSONObject jsonRes = new JSONObject(data);
								int retCode = 1;
								int errorCode = jsonRes.getInt("error_code");
								String errorMsg = jsonRes.getString("error_msg");
								// Maps error_code to the plugin's codes: 0 to 0, -1 to 2, 1 to 1,
								// -2 to 4; any other value keeps the default 1, so error_code 5
								// reports 1 with the SDK's error_msg.
								switch (errorCode) {
								case 0:
									retCode = 0;
									break;
								case -1:
									retCode = 2;
									break;
								case 1:
									retCode = 1;
									break;
								case -2:
									retCode = 4;
									break;
								default:
									break;
								}
								payResult(retCode, errorMsg);
							} catch (Exception e) {
								payResult(1, "Unknown Error");
								LogE("Error when parse the result data!", e);
							}
						}
					});
				} catch (Exception e) {
					payResult(1, "Unkonw Error");
					LogE("Unknown Error!", e);
				}
			}// run
		});
	}

	@Override
	public String getPluginId() {
		return QH360Wrapper.getPluginId();
	}

	@Override
	public String getOrderId() {
		// Null until an order request succeeds; each later purchase overwrites it, so only the
		// latest order id is returned.
		return mOrderId;
	}
}
