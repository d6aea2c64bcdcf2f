package com.bravolix.instaswag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(pkg);
		Activity splash = show(intent);
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		show(shadowOf(splash).getNextStartedActivity());
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + type.getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(type.getName() + " -> " + file.getAbsolutePath());
		return activity;
	}
}
