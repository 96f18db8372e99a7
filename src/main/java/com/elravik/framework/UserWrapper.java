/*
 * Passes login-plugin action results to a single static listener. It fetches an access token by
 * form-POSTing the given fields to the URL stored under "server_url" in those same fields.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
	public interface ActionListener {
		void onActionResult(InterfaceUser plugin, int code, String msg);
	}

	private static ActionListener sListener = null;

	public static void setActionListener(ActionListener listener) {
		sListener = listener;
	}

	public static void onActionResult(InterfaceUser plugin, int code, String msg) {
		if (sListener != null) {
			sListener.onActionResult(plugin, code, msg);
		}
	}

	public static void getAccessToken(Context ctx, Hashtable<String, String> info, SdkHttpListener listener) {
		// The whole table is posted, including the server_url entry itself.
		PluginWrapper.postForm(info.get("server_url"), info, listener);
	}
}
