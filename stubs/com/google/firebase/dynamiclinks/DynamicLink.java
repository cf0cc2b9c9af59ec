// Stand-in for Firebase Dynamic Links' DynamicLink: the builder for short links, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private DynamicLink() {
    }

    public static class Builder {
        private final FirebaseDynamicLinks mDynamicLinks;
        private Uri mLink;
        private String mDomainUriPrefix;
        /**
         * The Android parameters are only stored and never go into the short link here, while the
         * Dynamic Links service encodes them into the link it builds.
         */
        private AndroidParameters mAndroidParameters;

        Builder(FirebaseDynamicLinks dynamicLinks) {
            mDynamicLinks = dynamicLinks;
        }

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            mDomainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            mAndroidParameters = androidParameters;
            return this;
        }

        /**
         * Fails without a link or prefix, or for an unknown suffix kind.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (mLink == null || mDomainUriPrefix == null || mDomainUriPrefix.isEmpty()) {
                return Tasks.forException(new IllegalArgumentException("Link and domain URI prefix are required"));
            }
            int codeLength;
            if (suffix == ShortDynamicLink.Suffix.SHORT) {
                codeLength = 4;
            } else if (suffix == ShortDynamicLink.Suffix.UNGUESSABLE) {
                codeLength = 17;
            } else {
                return Tasks.forException(new IllegalArgumentException("Unknown suffix: " + suffix));
            }
            // The short link is made in memory with a random code, so only
            // FirebaseDynamicLinks.getInstance() in this process can resolve it, not the Dynamic
            // Links servers.
            Uri shortLink = mDynamicLinks.shorten(mDomainUriPrefix, codeLength, mLink);
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static final class AndroidParameters {
        private final String mPackageName;
        private final int mMinimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            mPackageName = packageName;
            mMinimumVersion = minimumVersion;
        }

        public static final class Builder {
            private final String mPackageName;
            private int mMinimumVersion;

            public Builder(String packageName) {
                mPackageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                mMinimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(mPackageName, mMinimumVersion);
            }
        }
    }
}
