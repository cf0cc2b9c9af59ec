// Stand-in for Google Mobile Ads' AdRequest: an empty ad request, see README.md, "Stand-ins (stubs/)"
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
