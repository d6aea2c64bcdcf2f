/*
 * Checks TypingActivity's 120-character cap and counter, the Next hand-off to DesignActivity, and
 * how buying the typelimit product lifts the cap. Purchases are marked with PlayStore.markBought,
 * and the two purchase tests differ in when that happens: before a click on the upgrade button, or
 * before the app launches.
 */
package com.bravolix.instaswag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypingActivityTest {
	/**
	 * Product ID that is marked as bought; it has to be the ID the app looks up, or the limit
	 * never lifts.
	 */
	private static final String TYPE_LIMIT = "com.bravolix.instaswag2013.typelimit";
	/**
	 * 130 copies of 'x', ten over the limit: a capped box keeps only 120 of them, while an
	 * uncapped one keeps all 130.
	 */
	private static final String LONG_TEXT = new String(new char[130]).replace('\0', 'x');

	@Test
	public void counterFollowsTheTextUpToTheLimitAndClearEmptiesIt() throws Exception {
		TypingActivity typing = Screens.typing();
		EditText box = typing.findViewById(R.id.typingBox);
		TextView counter = typing.findViewById(R.id.counterBox);
		assertEquals("0/120", counter.getText().toString());
		box.setText("Hello");
		assertEquals("5/120", counter.getText().toString());
		box.setText(LONG_TEXT);
		assertEquals(120, box.length());
		assertEquals("120/120", counter.getText().toString());

		typing.findViewById(R.id.clearButton).performClick();
		assertEquals("", box.getText().toString());
		assertEquals("0/120", counter.getText().toString());
	}

	@Test
	public void nextOpensTheDesignScreenWithTheTypedText() throws Exception {
		TypingActivity typing = Screens.typing();
		((EditText) typing.findViewById(R.id.typingBox)).setText("Hello");
		typing.findViewById(R.id.nextButton).performClick();
		Intent intent = shadowOf(typing).getNextStartedActivity();
		assertEquals(DesignActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Hello", intent.getStringExtra("textMessage"));
	}

	@Test
	public void upgradeLiftsTheLimitOnlyOnceBought() throws Exception {
		TypingActivity typing = Screens.typing();
		View upgrade = typing.findViewById(R.id.removeLimitButton);
		// A click before any purchase is marked must leave the cap, the counter and the button as
		// they were; idle lets whatever the click queued finish before the check.
		upgrade.performClick();
		Screens.idle();
		assertLimit(typing, true);

		// Marked against the activity's own context, so the second click must find this purchase
		// and lift the cap.
		PlayStore.markBought(typing, TYPE_LIMIT);
		upgrade.performClick();
		Screens.idle();
		assertLimit(typing, false);
	}

	@Test
	public void aLimitBoughtBeforeIsLiftedAtStart() throws Exception {
		// Marked before launch, so the app's start-up path, not a click, has to find the purchase,
		// and the TypingActivity opened afterwards must start without the cap.
		PlayStore.markBought(RuntimeEnvironment.getApplication(), TYPE_LIMIT);
		Screens.launch();
		assertLimit(Screens.typing(), false);
	}

	/**
	 * With on, LONG_TEXT is cut to 120 and both the counter and the upgrade button stay visible;
	 * without it, all 130 characters stay and both views must be GONE, not merely INVISIBLE.
	 */
	private static void assertLimit(Activity typing, boolean on) {
		EditText box = typing.findViewById(R.id.typingBox);
		box.setText(LONG_TEXT);
		assertEquals(on ? 120 : 130, box.length());
		int shown = on ? View.VISIBLE : View.GONE;
		assertEquals(shown, typing.findViewById(R.id.counterBox).getVisibility());
		assertEquals(shown, typing.findViewById(R.id.removeLimitButton).getVisibility());
	}
}
