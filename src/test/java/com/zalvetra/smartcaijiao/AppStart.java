/*
 * Launches the app as the launcher would and follows each screen in turn, letting it start the
 * next one by itself. Each screen is numbered; the texts of its visible views are printed and its
 * decor view is drawn into a PNG. The walk stops once a screen starts nothing within 5 s of app
 * time. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and follows each screen it opens by itself, printing the
 * texts of each screen and writing its picture to target/screens/. Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.bindServices();
		Context app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent names the activity declared as the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, launch).setup().get();
		for (int n = 1; screen != null; n++) {
			show(screen, n);
			screen = AppHost.next(screen, 5000);
		}
	}

	private static void show(Activity a, int n) throws Exception {
		// The number keeps the files in visiting order; the second screen, if it is Login2, is
		// written as 2-Login2.png.
		String name = n + "-" + a.getClass().getSimpleName();
		System.out.println("== screen " + name);
		View decor = a.getWindow().getDecorView();
		texts(decor);
		// The decor's size comes from the layout done by setup(); a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + name + ".png");
		// Creates target/screens the first time a picture is written.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + png);
	}

	private static void texts(View v) {
		// A hidden view is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels are printed; empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
