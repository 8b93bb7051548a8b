/*
 * Stand-in for the Naver login SDK's NidProfileResponse, not the real SDK (sign-in services are
 * not rebuilt here). Only the members this app calls, plus the constructor the host uses.
 */
package com.navercorp.nid.profile.data;

public class NidProfileResponse {

    private final String resultCode;
    private final NidProfile profile;

    public NidProfileResponse(String resultCode, NidProfile profile) {
        this.resultCode = resultCode;
        this.profile = profile;
    }

    public String getResultCode() {
        return resultCode;
    }

    public NidProfile getProfile() {
        return profile;
    }
}
