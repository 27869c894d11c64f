/*
 * Starts the server and sets eatmydirt.server to its URL before the launcher activity is built, so
 * the app can find the address at start-up. The launcher class is taken from the package manager's
 * launch intent rather than a fixed name. print then walks the decor view depth-first and prints
 * each visible TextView that has text, buttons included, since Button extends TextView.
 */
package com.ixsarel.eatmydirt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.EatMyDirtServer;

/**
 * Starts the app as its users do, in its host here (Robolectric): the server stand-in on loopback, the app's server
 * setting pointed at it, and the manifest's launcher activity; then prints what its first screen shows. Not a test:
 * surefire's default run leaves it out; run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		EatMyDirtServer server = EatMyDirtServer.start(0);
		System.setProperty("eatmydirt.server", server.getUrl());
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Server stand-in at " + server.getUrl() + "; " + launcher.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private void print(View view) {
		// A hidden view ends the walk for its whole subtree, so its children are not printed
		// either.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
