// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.preload;

public class PreloadConfiguration {
    private final String adUnitId;

    PreloadConfiguration(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    /**
     * Lacks the real builder's setAdRequest and setBufferSize.
     */
    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) { this.adUnitId = adUnitId; }

        public PreloadConfiguration build() { return new PreloadConfiguration(adUnitId); }
    }
}
