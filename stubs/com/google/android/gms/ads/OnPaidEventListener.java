// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
