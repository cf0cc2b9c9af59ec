// Stand-in for Firebase Authentication's UserInfo: one sign-in provider of an account, see README.md, "Stand-ins (stubs/)"
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
