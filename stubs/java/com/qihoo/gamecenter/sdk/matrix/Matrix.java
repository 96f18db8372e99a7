/*
 * Stand-in for the 360 game SDK (sign-in, billing and its screens): a plain replacement that
 * starts the screen's intent and answers through the callback by the intent's function_code.
 * Pay answers unpaid unless a test's own call to setAnswer says otherwise.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;

public class Matrix {
	private static final Map<Integer, String> answers = new HashMap<Integer, String>();

	static {
		reset();
	}

	/** Restores the default answers: signed in, unpaid, exit chosen. */
	public static void reset() {
		String login = "{\"errno\":0,\"data\":{\"access_token\":\"stand-in-token\"}}";
		answers.put(257, login);
		answers.put(258, login);
		answers.put(1025, "{\"error_code\":1,\"error_msg\":\"unpaid\"}");
		answers.put(2050, "{\"which\":2,\"label\":\"exit\"}");
		answers.put(2052, "{\"ret\":{\"check\":0}}");
		answers.put(260, "{\"errno\":0}");
	}

	/** For tests: the answer that the screen with this function code gives next. */
	public static void setAnswer(int functionCode, String json) {
		answers.put(functionCode, json);
	}

	public static void init(Activity activity) {
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, final IDispatcherCallback callback) {
		if (callback == null) {
			return;
		}
		final String answer = answers.get(intent.getIntExtra("function_code", 0));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(answer);
			}
		});
	}

	public static void destroy(Context context) {
	}
}
