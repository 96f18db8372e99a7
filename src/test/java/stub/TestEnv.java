package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Points the JVM's proxy setting at the in-process stand-in server, and waits for answers. */
public class TestEnv {
	/**
	 * Zero means not started. One server serves the whole JVM, on a free port.
	 */
	private static int port = 0;

	public static synchronized void useServer() throws Exception {
		if (port == 0) {
			port = StandInServer.start(0).getAddress().getPort();
		}
		// Both properties are set on every call, because tests repoint proxyPort elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the proxy at a port where nothing listens. */
	public static void useNoServer() throws Exception {
		// Closed right after binding, so nothing listens on the port, unless another process takes
		// it.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		socket.close();
	}

	/** Clears a static field, such as a singleton that a test must make anew. */
	public static void clear(Class<?> type, String field) throws Exception {
		Field declared = type.getDeclaredField(field);
		declared.setAccessible(true);
		// A null receiver: the field must be static.
		declared.set(null, null);
	}

	/** Makes the app of that package installed, with a launcher Activity. */
	public static void install(Context context, String packageName) {
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(installed);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	/** Runs the main looper until done says so, for five seconds at most. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		// 250 rounds with 20 ms of sleep each come to about five seconds, plus idle time. A
		// timeout does not fail; callers assert afterwards. The final idle runs what the last
		// round queued.
		for (int i = 0; i < 250 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One request that the stand-in server saw holds all the parts. */
	public static boolean reported(String... parts) {
		// Iterating a synchronized list needs its lock.
		synchronized (StandInServer.requests) {
			for (String request : StandInServer.requests) {
				boolean all = true;
				for (String part : parts) {
					all &= request.contains(part);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}
}
