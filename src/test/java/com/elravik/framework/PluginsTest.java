/*
 * Robolectric tests that drive the QH360 user and payment plugins against a stubbed Matrix SDK and
 * a test server set up by TestEnv. Each listener result is queued in results as "code:msg",
 * payment results prefixed "pay". next waits for the oldest one and takes it, so the assertions
 * check callbacks in the order they arrive. setUp resets the shared wrapper and SDK state so no
 * test sees another's login or scripted answers.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private final List<String> results = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Each test starts with the server reachable; some switch to useNoServer partway.
		TestEnv.useServer();
		Matrix.reset();
		// These statics survive between tests, so login and init state must be cleared here.
		QH360Wrapper.setInited(false);
		QH360Wrapper.mLogined = false;
		QH360Wrapper.mUserInfo = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UserWrapper.setActionListener(new UserWrapper.ActionListener() {
			@Override
			public void onActionResult(InterfaceUser plugin, int code, String msg) {
				results.add(code + ":" + msg);
			}
		});
		IAPWrapper.setPayResultListener(new IAPWrapper.PayResultListener() {
			@Override
			public void onPayResult(InterfaceIAP plugin, int code, String msg) {
				results.add("pay" + code + ":" + msg);
			}
		});
	}

	private String next() throws Exception {
		TestEnv.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// If the wait ends with nothing queued, "none" makes the next assertEquals fail with a
		// readable value.
		return results.isEmpty() ? "none" : results.remove(0);
	}

	private UserQH360 user() throws Exception {
		UserQH360 user = new UserQH360(activity);
		// Creating a plugin first reports init as code 0, which each test consumes before its own
		// steps.
		assertEquals("0:init success", next());
		return user;
	}

	@Test
	public void loginReachesTheServerThroughTheSdk() throws Exception {
		UserQH360 user = user();
		user.login();
		// Login reports code 2 with the server's message, and the user id then comes from that
		// answer.
		assertEquals("2:welcome", next());
		assertTrue(user.isLogined());
		assertEquals("360001", user.getUserID());
	}

	@Test
	public void loginErrors() throws Exception {
		UserQH360 user = user();
		QH360Wrapper.setInited(false);
		user.login();
		// With the wrapper marked uninitialised, login fails with code 1 at once.
		assertEquals("1:inited fialed!", next());
		QH360Wrapper.setInited(true);
		// Scripted answers for function code 257: errno -1 gives code 6 with a null message, and a
		// token the server rejects gives code 5 with an empty message.
		Matrix.setAnswer(257, "{\"errno\":-1}");
		user.login();
		assertEquals("6:null", next());
		Matrix.setAnswer(257, "{\"errno\":0,\"data\":{\"access_token\":\"unknown\"}}");
		user.login();
		assertEquals("5:", next());
		Matrix.reset();
		TestEnv.useNoServer();
		user.login();
		// With no server, login ends in code 3 and leaves the user logged out with an empty id.
		assertEquals("3:null", next());
		assertFalse(user.isLogined());
		assertEquals("", user.getUserID());
	}

	@Test
	public void accountSwitch() throws Exception {
		UserQH360 user = user();
		user.accountSwitch();
		// Account switch reports 15 on success and 16 when the server rejects the token scripted
		// under 258.
		assertEquals("15:welcome", next());
		Matrix.setAnswer(258, "{\"errno\":0,\"data\":{\"access_token\":\"unknown\"}}");
		user.accountSwitch();
		assertEquals("16:", next());
	}

	@Test
	public void exitOnlyOnTheExitButton() throws Exception {
		UserQH360 user = user();
		// An exit answer with which 1 gives no callback even after idling; only which 2 yields
		// 12:exit.
		Matrix.setAnswer(2050, "{\"which\":1,\"label\":\"continue\"}");
		user.exit();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
		Matrix.setAnswer(2050, "{\"which\":2,\"label\":\"exit\"}");
		user.exit();
		assertEquals("12:exit", next());
	}

	@Test
	public void queriesLogInFirst() throws Exception {
		UserQH360 user = user();
		user.antiAddictionQuery();
		// The first query logs in instead, so it reports 2:welcome; the second returns the check
		// result as code 13.
		assertEquals("2:welcome", next());
		user.antiAddictionQuery();
		assertEquals("13:{\"ret\":{\"check\":0}}", next());
		user.realNameRegister();
		assertEquals("14:{\"errno\":0}", next());
	}

	@Test
	public void enterPlatformOpensTheForum() throws Exception {
		UserQH360 user = user();
		user.enterPlatform();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The forum activity is started only after the main looper runs, with function code 2049.
		assertEquals(2049, intent.getIntExtra("function_code", 0));
		assertTrue(user.isSupportFunction("enterPlatform"));
		assertFalse(user.isSupportFunction("pay"));
		assertEquals("000023", user.getPluginId());
	}

	private Hashtable<String, String> product() {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("Product_Id", "p1");
		info.put("Product_Name", "Gold");
		info.put("Product_Price", "0.5");
		info.put("Product_Count", "3");
		info.put("Role_Id", "r1");
		info.put("Role_Name", "Hero");
		info.put("Server_Id", "s1");
		return info;
	}

	@Test
	public void payLogsInGetsAnOrderAndOpensThePayScreen() throws Exception {
		IAPOnlineQH360 iap = new IAPOnlineQH360(activity);
		assertEquals("pay5:init success", next());
		iap.payForProduct(product());
		// The first pay logs in, gets an order id starting "order-", and reports code 1 "unpaid".
		assertEquals("pay1:unpaid", next());
		assertTrue(QH360Wrapper.isLogined());
		assertTrue(iap.getOrderId().startsWith("order-"));
		Bundle pay = shadowOf(activity).getNextStartedActivity().getExtras();
		assertEquals(1025, pay.getInt("function_code"));
		// "150" equals price 0.5 times count 3 times 100.
		assertEquals("150", pay.getString("amount"));
		assertEquals("10", pay.getString("rate"));
		assertEquals("http://pay.elravik.com/v5/QihuPayNotice/qihuPayNotice/", pay.getString("notify_uri"));
		// A second started activity carries function code 257.
		assertEquals(257, shadowOf(activity).getNextStartedActivity().getIntExtra("function_code", 0));

		// Scripted pay answers: error_code 0 gives pay0 and -1 gives pay2, each with its
		// error_msg.
		Matrix.setAnswer(1025, "{\"error_code\":0,\"error_msg\":\"paid\"}");
		iap.payForProduct(product());
		assertEquals("pay0:paid", next());
		Matrix.setAnswer(1025, "{\"error_code\":-1,\"error_msg\":\"cancelled\"}");
		iap.payForProduct(product());
		assertEquals("pay2:cancelled", next());
	}

	@Test
	public void payErrors() throws Exception {
		IAPOnlineQH360 iap = new IAPOnlineQH360(activity);
		assertEquals("pay5:init success", next());
		Hashtable<String, String> info = product();
		info.remove("Role_Name");
		iap.payForProduct(info);
		// Missing Role_Name makes pay report code 4.
		assertEquals("pay4:something is null", next());
		TestEnv.useNoServer();
		iap.payForProduct(product());
		assertEquals("pay3:null", next());
		// With no active network, pay reports code 1, the same code as the unpaid result, but with
		// the unreachable message.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		iap.payForProduct(product());
		assertEquals("pay1:network is unreachable", next());
	}
}
