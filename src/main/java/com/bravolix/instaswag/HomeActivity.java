/*
 * Shows the home layout without a title bar and starts the typing screen when its button is
 * pressed; it does not finish itself, so it stays on the back stack.
 */
package com.bravolix.instaswag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Home screen that SplashActivity opens; its one button leads to TypingActivity.
 */
public class HomeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		findViewById(R.id.typeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, TypingActivity.class));
			}
		});
	}
}
