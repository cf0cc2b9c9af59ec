// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks: short links kept in memory, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseDynamicLinks instance;

    // Long (deep) links by the short link made for them.
    private final Map<String, Uri> mLinks = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * Answers the deep link of an intent: for a short link made here, the long link it stands
     * for; for a link that carries a query parameter itself, that link; otherwise null data.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri link = mLinks.get(data.toString());
        if (link != null) {
            return Tasks.forResult(new PendingDynamicLinkData(link));
        }
        if (data.isHierarchical() && data.getQuery() != null && !data.getQuery().isEmpty()) {
            return Tasks.forResult(new PendingDynamicLinkData(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Makes a new short link under the prefix (prefix + "/" + a random code of the given length)
     * and remembers the long link for it.
     */
    Uri shorten(String domainUriPrefix, int codeLength, Uri longLink) {
        String prefix = domainUriPrefix;
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        String shortLink;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < codeLength; i++) {
                code.append(CODE_CHARS.charAt(mRandom.nextInt(CODE_CHARS.length())));
            }
            shortLink = prefix + "/" + code;
        } while (mLinks.containsKey(shortLink));
        mLinks.put(shortLink, longLink);
        return Uri.parse(shortLink);
    }
}
