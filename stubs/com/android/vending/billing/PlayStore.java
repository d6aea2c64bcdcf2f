package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It keeps the
 * products bought on this device and answers unpaid: nothing is bought until a test's own call to
 * markBought says so. The app reaches it only through BillingService.
 */
public final class PlayStore {
	private static final String PREFS_NAME = "play_store_stand_in";

	private PlayStore() {
	}

	/** Marks productId as bought on this device. Only tests call this. */
	public static void markBought(Context context, String productId) {
		prefs(context).edit().putLong(productId, System.currentTimeMillis()).commit();
	}

	/** Returns when productId was bought, or null when it was not paid for. */
	public static Long purchaseTime(Context context, String productId) {
		SharedPreferences prefs = prefs(context);
		return prefs.contains(productId) ? prefs.getLong(productId, 0) : null;
	}

	/** Every product bought on this device, with its purchase time. */
	@SuppressWarnings("unchecked")
	public static Map<String, Long> boughtProducts(Context context) {
		return (Map<String, Long>) prefs(context).getAll();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
