/*
 * Stand-in for the Naver login SDK's NidOAuthLogin, not the real SDK (sign-in services are not
 * rebuilt here). The profile API answers with the profile the host set for the signed-in account;
 * without a login, or with no profile set, it fails with 401.
 */
package com.navercorp.nid.oauth;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

public class NidOAuthLogin {

    public void callProfileApi(NidProfileCallback<NidProfileResponse> callback) {
        NidProfileResponse response = NaverIdLoginSDK.INSTANCE.getProfileResponse();
        if (response == null) {
            callback.onFailure(401, "profile not available");
        } else {
            callback.onSuccess(response);
        }
    }
}
