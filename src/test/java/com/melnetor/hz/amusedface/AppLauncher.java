/*
 * Follows the app's chain of activity starts from the launcher intent. Each started activity is
 * built and set up, then the main looper is advanced until the activity starts another one,
 * finishes, or 200 rounds pass. The last screen reached has its view tree printed and is drawn
 * into a PNG.
 */
package com.melnetor.hz.amusedface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host (not a test; run with mvn test -Dtest=AppLauncher): launches the manifest's launcher
 * activity with the stand-ins running, lets the splash install the sticker data and open the main screen, prints the
 * main screen's views and writes a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		TestHost.prepare();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Each pass follows the intent that the previous screen started, and the chain ends when a
		// screen starts nothing within its 200 rounds of 50 ms sleep and 100 ms of looper time.
		while (intent != null) {
			System.out.println("start " + intent.getComponent().getClassName());
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			intent = null;
			for (int i = 0; i < 200 && intent == null && !screen.isFinishing(); i++) {
				Thread.sleep(50); // the splash's install thread runs in real time
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				intent = shadowOf(screen).getNextStartedActivity();
			}
		}
		View root = screen.getWindow().getDecorView();
		print(root, "");
		// The decor view must already be laid out by setup(), because createBitmap throws on a
		// zero width or height.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote target/main-screen.png");
	}

	private static void print(View v, String indent) {
		// Only views whose ID lies in the app's own resource package (top byte 0x7f) are printed,
		// with a TextView's text in quotes. Children are visited either way, indented by two more
		// spaces.
		if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f) {
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			System.out.println(indent + v.getResources().getResourceEntryName(v.getId()) + " " + v.getClass().getSimpleName() + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
