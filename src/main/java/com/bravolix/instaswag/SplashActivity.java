/*
 * Shows a full-screen splash for about two seconds, then opens HomeActivity and closes itself. On
 * first run, judged by a boolean in this activity's private preferences, it asks the billing
 * service to restore past transactions and shows a toast. RestorePurchaseObserver sets that
 * boolean once a restore reply comes back RESULT_OK, so later launches skip the restore. A
 * background thread sleeps and then posts message 0 to a Handler made on the UI thread, and that
 * handler starts the next screen. The observer is unregistered in onStop and the billing service
 * is unbound in onDestroy.
 */
package com.bravolix.instaswag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravolix.instaswag.billing.BillingConsts;
import com.bravolix.instaswag.billing.BillingService;
import com.bravolix.instaswag.billing.PurchaseObserver;
import com.bravolix.instaswag.billing.ResponseHandler;

public class SplashActivity extends Activity{
	private static final String TAG = "SplashActivity";
	private Handler splashHandler;
	private NetworkInfo netInfo;
	private RestorePurchaseObserver restorePurchaseObserver;
	private DialogInterface.OnClickListener exitClickListener;
	private BillingService billingService;
	/**
	 * Preference key that stays false until a restore returns RESULT_OK, so a failed or unanswered
	 * restore is tried again on the next launch.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.splash);
		
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = connectManager.getActiveNetworkInfo();
		exitClickListener= makeExitClickListener();
		// Built here on the UI thread, so the Handler uses the main looper and handleMessage can
		// start activities even though the message is sent from a worker thread.
		splashHandler = createActivityHandler();
		billingService = new BillingService();
		billingService.setContext(this);
		// Registered before restoreDatabase sends its request, so the observer is already listed
		// with ResponseHandler when a reply can arrive.
		restorePurchaseObserver = new RestorePurchaseObserver(splashHandler);
		ResponseHandler.register(restorePurchaseObserver);

		restoreDatabase();
		
		// show the splash screen for two seconds, then move on
		new Thread() {
			@Override
			public void run() {
				try {
					// If the sleep is interrupted it ends early, but the message below is still
					// sent, so the app still moves on.
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				splashHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(restorePurchaseObserver);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingService.unbind();
	}
	
	private void restoreDatabase() {
		// getPreferences returns a file private to this activity, the same one the observer writes
		// to, so both sides must keep using this call and key.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			billingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		}
	}
	
	private DialogInterface.OnClickListener makeExitClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int index) {
				finish();
			}
		};
	}
	
	private Handler createActivityHandler() {
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Code 0 is the only message handled; finishing after the launch keeps Back from
				// returning to the splash.
				case 0:
					Intent mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
					startActivity(mainIntent);
					finish();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private class RestorePurchaseObserver extends PurchaseObserver {
		public RestorePurchaseObserver(Handler handler) {
			super(SplashActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
		}

		@Override
		public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				BillingConsts.ResponseCode responseCode) {
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				BillingConsts.ResponseCode responseCode) {
			// Only RESULT_OK marks the restore as done; any other code leaves the flag false.
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}
}
