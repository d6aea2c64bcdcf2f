/*
 * Subclasses implement the abstract callbacks, and the package-private post methods wrap each call
 * in a Runnable handed to the Handler given at construction. A Handler runs its posted work in
 * order, so callbacks arrive in the order ResponseHandler reported them, but only after the
 * reporting method has returned.
 */
package com.bravolix.instaswag.billing;

import android.app.Activity;
import android.os.Handler;

import com.bravolix.instaswag.billing.BillingConsts.PurchaseState;
import com.bravolix.instaswag.billing.BillingConsts.ResponseCode;

/**
 * What an activity hears from the billing flow. ResponseHandler calls the post methods from any
 * thread; each posts its callback through the Handler, so the callbacks run on the UI thread.
 */
public abstract class PurchaseObserver {
	/**
	 * Its Looper decides which thread runs the callbacks.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	/**
	 * ResponseHandler always passes a quantity of 1.
	 */
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The parameters are final because the anonymous Runnable captures them for later use.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
						developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
