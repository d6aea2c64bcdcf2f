/*
 * Lets the user type a message with a live "length/120" counter, then sends the text to
 * DesignActivity in the "textMessage" extra. Unless the app is configured as the Verizon build, it
 * sets up billing, registers a purchase observer and scans the local purchase database for the
 * typing-limit SKU. A match, or a later PURCHASED state reported to the observer, calls
 * removeTypeLimit, which hides the counter and upgrade button and replaces the field's input
 * filters. The upgrade button sends a purchase request for that SKU. setupButtons and setupTyping
 * must run first, since they assign the views removeTypeLimit touches.
 */
package com.bravolix.instaswag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravolix.instaswag.billing.BillingConsts;
import com.bravolix.instaswag.billing.BillingService;
import com.bravolix.instaswag.billing.PurchaseDatabase;
import com.bravolix.instaswag.billing.PurchaseObserver;
import com.bravolix.instaswag.billing.ResponseHandler;

public class TypingActivity extends Activity {
	private static final String TAG = "TypingActivity";
	private ImageButton clearButton, nextButton, removeLimitButton;
	private EditText textEntry;
	private TextView charWatcher;
	/**
	 * Product id compared with column 0 of the purchased items and sent in purchase requests, so
	 * it must match the id the store reports.
	 */
	private String TYPING_LIMIT_SKU = "com.bravolix.instaswag2013.typelimit";
	private PurchaseDatabase purchaseDatabase;
	private BillingService billingService;
	private TypingPurchaseObserver purchaseObserver;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.typing);
		setupButtons();
		setupTyping();
		
		// set focus on textbox
		textEntry.requestFocus();
		
		if(!App_configurations.isVerizonApp) {
			billingService = new BillingService();
			billingService.setContext(this);
			purchaseDatabase = new PurchaseDatabase(this);
			handler = new Handler();
			purchaseObserver = new TypingPurchaseObserver(handler);
			ResponseHandler.register(purchaseObserver);
			
			// find out if user bought upgrade 
			boolean hasBought = false; 
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and the limit stays in place.
			Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
			cursor.moveToFirst();
			// Stops at the first row whose product id matches; rows after it are not read.
			while (!hasBought && !cursor.isAfterLast()) {
				String productId = cursor.getString(0);
				if (productId.equals(TYPING_LIMIT_SKU)) {
					hasBought = true;
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			if (hasBought) { // unlock
				removeTypeLimit();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setupButtons() {
		nextButton = this.findViewById(R.id.nextButton);
		removeLimitButton = this.findViewById(R.id.removeLimitButton);		
		nextButton.setBackgroundResource(R.drawable.btn_next);
		removeLimitButton.setBackgroundResource(R.drawable.btn_txt_upgrade);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// pass the string to the next screen
				Intent intent = new Intent(TypingActivity.this, DesignActivity.class);
				// The text is read at click time, so the extra holds whatever is in the box then,
				// an empty string included.
				intent.putExtra("textMessage", textEntry.getText().toString());
				startActivity(intent);
			}
		});
		
		removeLimitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the typing-limit SKU as an "inapp" item with no developer payload; the
				// unlock itself happens only when the observer sees PURCHASED.
				billingService.requestPurchase(TYPING_LIMIT_SKU, "inapp", null);
			}
		});
	}
	
	private void setupTyping() {
		clearButton = this.findViewById(R.id.clearButton);
		charWatcher = this.findViewById(R.id.counterBox);
		textEntry = this.findViewById(R.id.typingBox);
		clearButton.setBackgroundResource(R.drawable.clearbutn);
		
		// add functionality to clear button
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textEntry.setText("");
				// Sets the counter from the now-empty field, so it reads "0/120" after clearing.
				charWatcher.setText(textEntry.length() + "/120");
			}
		});
		
		
		// Add character watcher
		textEntry.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing.
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing.
			}
			public void afterTextChanged(Editable s) {
				// Recomputed from the whole field after every edit, so typing "hello" shows
				// "5/120"; the counter only displays the count and does not stop input by itself.
				charWatcher.setText(textEntry.length() + "/120");
			}
		});
	}
	
	private void removeTypeLimit() {
		// GONE rather than INVISIBLE, so the hidden views also give up their layout space.
		charWatcher.setVisibility(View.GONE);
		removeLimitButton.setVisibility(View.GONE);
		InputFilter filter = new InputFilter() {  
		    // Returning null tells the framework to accept the new text unchanged, so this filter
		    // never blocks input.
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
		        return null;  
		    }  
		}; 
		// setFilters replaces the whole filter array, so any filter set earlier on the field, such
		// as a length cap from the layout, is removed; this is what lifts the limit.
		textEntry.setFilters(new InputFilter[] {filter});
	}
	
	private class TypingPurchaseObserver extends PurchaseObserver {
        public TypingPurchaseObserver(Handler handler) {
			super(TypingActivity.this, handler);
		}
    	
        @Override
        public void onBillingSupported(boolean supported, String type) {}
        
        @Override
        public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	// Unlocks on any PURCHASED state without comparing itemId with TYPING_LIMIT_SKU; other
        	// states such as a refund leave the screen as it is.
        	if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
        		removeTypeLimit();
        	}
        }
        
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                BillingConsts.ResponseCode responseCode) {}
        
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                BillingConsts.ResponseCode responseCode) {}
    }

}
