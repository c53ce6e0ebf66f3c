// Plain stand-in of the Facebook Unity SDK activity of this name (the SDK is not served here).
package com.facebook.unity;

import android.app.Activity;
import android.os.Bundle;

public class FBUnityGamingServicesFriendFinderActivity extends Activity {
    protected Bundle params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getIntent().getBundleExtra("dialog_params");
    }
}
