/*
 * Every member is static, so one observer serves the whole process. register and unregister swap
 * it under the class lock, which the report methods also take before reading it. Answers that
 * arrive while no observer is registered are still recorded in the database but reach no one.
 */
package com.bravolix.instaswag.billing;

import android.content.Context;

import com.bravolix.instaswag.billing.BillingConsts.PurchaseState;
import com.bravolix.instaswag.billing.BillingConsts.ResponseCode;

/**
 * Takes the store's answers from BillingService: records bought products in PurchaseDatabase and
 * passes every answer to the observer registered last.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** Unregisters observer, unless another has been registered since. */
	public static synchronized void unregister(PurchaseObserver observer) {
		// Compared by reference: if A registers and then B does, unregistering A leaves B in
		// place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		// The database is opened and closed for each answer, and it is written outside the lock.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insertPurchase(productId);
		db.close();
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1,
						purchaseTime, developerPayload);
			}
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
