/*
 * Stand-in for the Naver login SDK's NidOAuthErrorCode, not the real SDK (sign-in services are not
 * rebuilt here). Only the codes the stand-in reports.
 */
package com.navercorp.nid.oauth;

public enum NidOAuthErrorCode {
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel");

    private final String code;

    NidOAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
