/*
 * Each request runs at once on the caller's thread. It asks PlayStore about products, hands every
 * purchase to ResponseHandler, which records it, and then reports a response code for the request
 * object. setContext must come before any request, because both requests pass mContext to
 * PlayStore and to ResponseHandler.
 */
package com.bravolix.instaswag.billing;

import android.content.Context;

import com.android.vending.billing.PlayStore;
import com.bravolix.instaswag.billing.BillingConsts.PurchaseState;
import com.bravolix.instaswag.billing.BillingConsts.ResponseCode;

import java.util.Map;

/**
 * Sends billing requests to the store and hands its answers to ResponseHandler, which records the
 * bought products and tells the registered observer.
 */
public class BillingService {
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/** Asks the store to buy productId. */
	public void requestPurchase(String productId, String itemType, String developerPayload) {
		new RequestPurchase(productId, developerPayload).run();
	}

	/** Asks the store for every product bought on this device. */
	public void restoreTransactions() {
		new RestoreTransactions().run();
	}

	public void unbind() {
		mContext = null;
	}

	/** A purchase request: the store reports the product PURCHASED once it is paid for. */
	public class RequestPurchase {
		private final String mProductId;
		private final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		void run() {
			// A null time means the product is not bought; this is reported as a cancel, and
			// nothing is recorded.
			Long purchaseTime = PlayStore.purchaseTime(mContext, mProductId);
			if (purchaseTime == null) {
				ResponseHandler.responseCodeReceived(this, ResponseCode.RESULT_USER_CANCELED);
				return;
			}
			// The purchase is recorded and posted before the OK, so an observer sees the state
			// change first.
			ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, mProductId,
					purchaseTime, mDeveloperPayload);
			ResponseHandler.responseCodeReceived(this, ResponseCode.RESULT_OK);
		}
	}

	/** A restore request: the store reports each bought product, then RESULT_OK. */
	public class RestoreTransactions {
		void run() {
			// Each entry maps a product id to its purchase time; restored products carry no
			// payload.
			for (Map.Entry<String, Long> bought : PlayStore.boughtProducts(mContext).entrySet()) {
				ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, bought.getKey(),
						bought.getValue(), null);
			}
			ResponseHandler.responseCodeReceived(this, ResponseCode.RESULT_OK);
		}
	}
}
