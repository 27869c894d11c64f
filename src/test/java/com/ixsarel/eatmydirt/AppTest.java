/*
 * Base class for the Robolectric tests. Before each test it gives the simulated device a fresh
 * server, a GPS fix, an ANDROID_ID and an image loader that cannot download, and after each test
 * it stops the server. Subclasses drive the app through helpers that build activities from the
 * intents they start, click views, answer dialogs and idle the main looper so queued results land.
 * The http helper talks to the server directly, acting as a second device to prepare data.
 */
package com.ixsarel.eatmydirt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.EatMyDirtServer;

/**
 * The device and the server for the job tests: the server stand-in restarted empty on one loopback port for each
 * test (the app reads its address once), a location fix, a network, an ANDROID_ID, and no Facebook account.
 * AsyncTasks run at once on the calling thread; their answers arrive when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static so that a server left by an earlier test can be stopped before a new one starts.
	 */
	static EatMyDirtServer server;
	protected Context context;

	@Before
	public void setUpDevice() throws Exception {
		if (server != null)
			server.stop();
		// The first test binds any free port (0), and later tests reuse the saved port, so the
		// address the app read once stays right.
		server = EatMyDirtServer.start(Integer.parseInt(System.getProperty("eatmydirt.port", "0")));
		System.setProperty("eatmydirt.port", "" + server.getPort());
		System.setProperty("eatmydirt.server", server.getUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drops any Facebook session left by an earlier test, so each test starts logged out.
		Session.resetForTest();
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		// The default fix; tests may move it with setLocation or remove it with noLocation.
		setLocation(41.15, -8.61);
		// The action bar's list tells of a pick once, after layout, as on a device (Robolectric's spinner also tells
		// at once at every setSelection).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Profile pictures are never fetched from outside (the app's own init is then ignored).
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		// The downloader throws for every uri, so each image load ends in the loader's failure
		// path.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new ImageDownloader() {
			public InputStream getStream(String uri, Object extra) throws IOException {
				throw new IOException("no outside network");
			}
		}).build());
	}

	@After
	public void stopServer() {
		// Cleared so the property does not carry into test classes that never set it.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		server.stop();
		server = null;
	}

	/** GPS on with a fix at the given place (also its last known location). */
	protected void setLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
	}

	protected void noLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turns both providers off, so GPSTracker registers for nothing and canGetLocation returns
		// false.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	protected void offline() {
		// Leaves no active network, so the app sees the device as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected static void idle() {
		// Runs everything queued on the main looper, including the results that AsyncTasks post
		// back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, int id) {
		((View) activity.findViewById(id)).performClick();
		// Idles after the click so the handlers it queued, and any task results, have run before
		// the test checks.
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the latest alert dialog's button (e.g. AlertDialog.BUTTON_POSITIVE). */
	protected static void answerDialog(int which) {
		Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
		button.performClick();
		idle();
	}

	protected static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Opens the sliding menu and taps its row. */
	protected static void menuRow(FragmentChangeActivity main, int row) {
		// Idles after showMenu so the list is laid out, because getChildAt returns null for rows
		// not yet created.
		main.getSlidingMenu().showMenu();
		idle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// The row is passed as both position and id.
		menu.performItemClick(menu.getChildAt(row), row, row);
		idle();
	}

	/** Logs in with Facebook as a user does, from the login screen; returns the main screen. */
	protected FragmentChangeActivity login(String facebookId, String name) {
		// The third value comes from the name, so "Ana Lima" gives "ana.lima"; the last value is
		// built from facebookId.
		Session.setTestAccount(facebookId, name, name.toLowerCase().replace(' ', '.'), "en_US", "female", facebookId + "@example.com");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.facebookButton);
		return startedMain(login);
	}

	/** Continues without login; returns the main screen. */
	protected FragmentChangeActivity loginLater() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.loginLaterButton);
		return startedMain(login);
	}

	/** Continues without login; returns the main screen's controller, to pause, resume or recreate it. */
	protected static ActivityController<FragmentChangeActivity> loginLaterMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.loginLaterButton);
		// Built with setup from the intent the login screen started, as started does, but the
		// controller is returned instead of the activity.
		ActivityController<FragmentChangeActivity> main = Robolectric.buildActivity(FragmentChangeActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		idle();
		return main;
	}

	/** Builds the activity that the given one started, as Android would. */
	protected static <T extends Activity> T started(Activity from, Class<T> type) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once when nothing was started or a different activity was, and names what did
		// start.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static FragmentChangeActivity startedMain(Activity from) {
		return started(from, FragmentChangeActivity.class);
	}

	/** A plain call to the server stand-in, as another device would make it: the form as name, value pairs; a
	 * login answers its session cookie. */
	protected static String http(String method, String path, String cookie, String... form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// The form alternates names and values, so it needs an even length, and only values
			// are URL-encoded; "a", "x y" gives a=x+y.
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			// With no form nothing is written, and the request goes out only when the answer is
			// read below.
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		// HttpURLConnection's getInputStream throws an IOException for error statuses, so a
		// failing call ends the test.
		String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// When a Set-Cookie header is present the body is dropped, so any call that sets a cookie
		// returns that cookie instead of its answer.
		return c.getHeaderField("Set-Cookie") != null ? c.getHeaderField("Set-Cookie") : answer;
	}
}
