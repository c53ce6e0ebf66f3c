// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.appopen;

public class AppOpenAd {}
