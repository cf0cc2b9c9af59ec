// Stand-in for Firebase Dynamic Links' ShortDynamicLink: a short link made in memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    /**
     * Kinds of short-link code: SHORT is a short code, UNGUESSABLE a long one.
     */
    public interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }

    private final Uri mShortLink;

    ShortDynamicLink(Uri shortLink) {
        mShortLink = shortLink;
    }

    public Uri getShortLink() {
        return mShortLink;
    }
}
