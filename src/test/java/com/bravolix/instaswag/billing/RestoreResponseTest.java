/*
 * Checks that a RESULT_USER_CANCELED answer to a RestoreTransactions request leaves db_initialized
 * unset in SplashActivity's preferences, so the restore is still pending at the next launch.
 */
package com.bravolix.instaswag.billing;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bravolix.instaswag.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RestoreResponseTest {
	@Test
	public void aRestoreAnswerOtherThanOkLeavesTheRestoreForTheNextLaunch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		SharedPreferences prefs = splash.getPreferences(0);
		// Cleared first so a flag set while the splash screen started cannot make the check pass.
		prefs.edit().clear().commit();

		ResponseHandler.responseCodeReceived(new BillingService().new RestoreTransactions(),
				BillingConsts.ResponseCode.RESULT_USER_CANCELED);
		// Runs anything the handler posted before the flag is read.
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("db_initialized", false));
	}
}
