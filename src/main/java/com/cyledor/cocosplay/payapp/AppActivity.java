/*
 * Host activity: it sets up the game's extra services on create and forwards each activity result,
 * which carries Play and PayPal purchase answers, after the framework's own handling.
 */
package com.cyledor.cocosplay.payapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameAdditional.Init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GameAdditional.notifyActivityResult(requestCode, resultCode, data);
	}
}
