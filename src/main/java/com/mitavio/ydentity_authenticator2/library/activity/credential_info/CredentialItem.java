/*
 * Plain holder for one list row's user name and generation time, read directly by the adapter.
 */
package com.mitavio.ydentity_authenticator2.library.activity.credential_info;

public final class CredentialItem {
    String userName;
    String generateTime;

    public CredentialItem(String mUserName, String mGenerateTime) {
        this.userName = mUserName;
        this.generateTime = mGenerateTime;
    }
}
