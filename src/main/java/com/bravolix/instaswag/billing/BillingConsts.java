/*
 * Names the states and response codes that BillingService passes through ResponseHandler to
 * PurchaseObserver's callbacks.
 */
package com.bravolix.instaswag.billing;

/**
 * The answers of the billing flow: the state of a product and the response code of a request.
 */
public class BillingConsts {
	/** The state of a product that the store reports. */
	public enum PurchaseState {
		PURCHASED
	}

	/** The store's answer to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
