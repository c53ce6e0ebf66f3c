// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads;

public class AdRequest {
    private final String requestAgent;

    AdRequest(String requestAgent) { this.requestAgent = requestAgent; }

    public String getRequestAgent() { return requestAgent; }

    /**
     * Keeps only the request agent, while the real builder also takes keywords, a content URL and
     * network extras.
     */
    public static class Builder {
        private String requestAgent;

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() { return new AdRequest(requestAgent); }
    }
}
