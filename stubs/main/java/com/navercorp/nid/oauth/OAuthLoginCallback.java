/*
 * Stand-in for the Naver login SDK's OAuthLoginCallback, not the real SDK (sign-in services are
 * not rebuilt here).
 */
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
