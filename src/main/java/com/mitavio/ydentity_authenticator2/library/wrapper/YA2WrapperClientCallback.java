/*
 * Receives a flow's outcome: error code and message, or device id and token.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

public interface YA2WrapperClientCallback {
    void error(int errorCode, String errorMsg);
    void success(String deviceId, String authToken);
}
