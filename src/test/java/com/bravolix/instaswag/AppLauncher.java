/*
 * main runs this class's test through JUnit and exits with 0 when it passes and 1 otherwise, so
 * the launcher can be started like a program.
 */
package com.bravolix.instaswag;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as a device would: the launcher intent opens
 * SplashActivity, its two seconds pass, then the activity that it asked for starts. Each screen
 * shown is written as a PNG under target/screens. It asserts nothing: it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity splash = save(Screens.launch());
		// The real sleep lets just over the splash's two seconds pass before pending work is run.
		Thread.sleep(2100);
		Screens.idle();
		save(Screens.next(splash));
	}

	private static Activity save(Activity activity) throws Exception {
		Bitmap bitmap = Screens.draw(activity);
		// The file is named after the activity class, so a later screen of the same class replaces
		// the earlier one.
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		// Creates target/screens relative to the working directory on first use.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getName() + " -> " + file.getAbsolutePath());
		return activity;
	}
}
