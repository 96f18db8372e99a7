/*
 * Passes payment results from an InterfaceIAP plugin to a single static listener. It also gets an
 * order id by form-POSTing the payment fields to ORDER_URL through PluginWrapper, whose listener
 * answers on the main thread.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class IAPWrapper {
	public interface PayResultListener {
		void onPayResult(InterfaceIAP plugin, int code, String msg);
	}

	static final String ORDER_URL = "http://pay.elravik.com/v5/QihuPayNotice/getOrderId/";
	/**
	 * Only the most recently set listener is kept; results that arrive while it is null are
	 * dropped.
	 */
	private static PayResultListener sListener = null;

	public static void setPayResultListener(PayResultListener listener) {
		sListener = listener;
	}

	public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
		if (sListener != null) {
			sListener.onPayResult(plugin, code, msg);
		}
	}

	public static void getPayOrderId(Context ctx, Hashtable<String, String> info, SdkHttpListener listener) {
		PluginWrapper.postForm(ORDER_URL, info, listener);
	}
}
