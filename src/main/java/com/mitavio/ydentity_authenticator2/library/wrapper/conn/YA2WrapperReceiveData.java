/*
 * Read-only holder for an auth token, a status and an error message; the class only exposes
 * getters and never assigns the fields itself.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper.conn;

public class YA2WrapperReceiveData {
    private String authToken;
    private String status;

    private String errorMsg;

    public String getAuthToken() {
        return authToken;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getStatus() {
        return status;
    }
}
