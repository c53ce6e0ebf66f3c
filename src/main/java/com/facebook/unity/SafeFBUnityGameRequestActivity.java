/*
 * Finishes at once, skipping the parent's setup, when the launching intent lacks a
 * game_request_params bundle.
 */
package com.facebook.unity;

import android.os.Bundle;

public class SafeFBUnityGameRequestActivity extends FBUnityGameRequestActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if(getIntent() != null && getIntent().getBundleExtra("game_request_params") != null){
			super.onCreate(savedInstanceState);
		}else{
			finish();
		}
	}
}
