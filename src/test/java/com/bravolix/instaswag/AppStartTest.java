/*
 * Drives app start under Robolectric. The first test follows the splash to the home screen and
 * then to the typing screen. The second checks that the first launch restores bought products into
 * PurchaseDatabase exactly once and that a later launch does not restore again.
 */
package com.bravolix.instaswag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.WindowManager;

import com.android.vending.billing.PlayStore;
import com.bravolix.instaswag.billing.PurchaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void splashShowsFullScreenForTwoSecondsThenHomeOpensTyping() throws Exception {
		Activity splash = Screens.launch();
		assertTrue(splash instanceof SplashActivity);
		assertTrue((splash.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Nothing may start before the two seconds are up.
		assertNull(shadowOf(splash).peekNextStartedActivity());

		Thread.sleep(2100);
		Screens.idle();
		assertTrue(splash.isFinishing());
		Activity home = Screens.next(splash);
		assertTrue(home instanceof HomeActivity);

		home.findViewById(R.id.typeButton).performClick();
		assertTrue(Screens.next(home) instanceof TypingActivity);
	}

	@Test
	public void firstLaunchRestoresBoughtProductsOnceTheStoreAnswersOk() throws Exception {
		String sku = "com.bravolix.instaswag2013.typelimit";
		// Marks the product as bought in PlayStore before launch, so the restore has one purchase
		// to report.
		PlayStore.markBought(RuntimeEnvironment.getApplication(), sku);
		Activity splash = Screens.launch();
		assertEquals(splash.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.getPreferences(0).getBoolean("db_initialized", false));
		Cursor bought = new PurchaseDatabase(splash).queryAllPurchasedItems();
		assertTrue(bought.moveToFirst());
		assertEquals(sku, bought.getString(0));
		// Exactly one row, holding the marked product.
		assertFalse(bought.moveToNext());

		ShadowToast.reset();
		// The db_initialized flag is now set, so a second launch shows no restoring toast.
		Screens.launch();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
