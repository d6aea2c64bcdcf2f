/*
 * Drives the app in Robolectric the way a user would: an activity is built from an intent through
 * setup, then the main looper is drained and the window drawn once, so layout and posted work are
 * done before a test looks. typing and design chain the screens by clicking the real buttons and
 * starting whatever intent the previous activity recorded, so each step needs the click before it
 * to have fired. preview reads the bitmap a design screen put in its preview image.
 */
package com.bravolix.instaswag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the app's screens as the app itself does: each by the intent that the one before sends. */
final class Screens {
	private Screens() {
	}

	/**
	 * Runs the tasks queued on the main looper, so work an activity posted after creation has
	 * happened before the test checks the screen.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as its launcher icon does. */
	static Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(pkg));
	}

	/** Starts the activity that from asked for last. */
	static <T extends Activity> T next(Activity from) throws Exception {
		// If from started nothing, the intent is null and start fails on it.
		return start(shadowOf(from).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must be explicit; the cast to
		// T is unchecked, so asking for the wrong type fails only where the result is used.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		draw(activity);
		return activity;
	}

	/** Draws the screen as the device shows it. */
	static Bitmap draw(Activity activity) {
		// The decor view has a size only once setup has laid it out; drawing it runs each view's
		// onDraw, which a test would otherwise never reach.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** TypingActivity, opened by the button of HomeActivity. */
	static TypingActivity typing() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The click only records the intent in Robolectric, and next then builds the activity from
		// it.
		home.findViewById(R.id.typeButton).performClick();
		return next(home);
	}

	/** DesignActivity, opened by TypingActivity's Next with message typed. */
	static DesignActivity design(String message) throws Exception {
		TypingActivity typing = typing();
		((EditText) typing.findViewById(R.id.typingBox)).setText(message);
		typing.findViewById(R.id.nextButton).performClick();
		return next(typing);
	}

	static Bitmap preview(Activity design) {
		ImageView view = design.findViewById(R.id.designPreview);
		// Assumes the preview holds a BitmapDrawable; any other drawable throws
		// ClassCastException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
