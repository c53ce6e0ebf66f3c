/*
 * Closes the screen at once unless the launching intent carries a dialog_params bundle, so the
 * parent's onCreate only runs with its parameters present.
 */
package com.facebook.unity;

import android.os.Bundle;

public class SafeFBUnityGamingServicesFriendFinderActivity
        extends FBUnityGamingServicesFriendFinderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getIntent() != null && getIntent().getBundleExtra("dialog_params") != null){
            super.onCreate(savedInstanceState);
        }else{
            finish();
        }
    }
}
