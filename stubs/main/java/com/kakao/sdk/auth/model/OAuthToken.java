/*
 * Stand-in for the Kakao login SDK v2's OAuthToken, not the real SDK (sign-in services are not
 * rebuilt here). Only the members this app calls, plus the constructor the host uses.
 */
package com.kakao.sdk.auth.model;

public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
