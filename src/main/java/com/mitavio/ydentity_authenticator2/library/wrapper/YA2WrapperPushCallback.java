/*
 * Outcome listener for YA2WrapperPush requests: success, or an error code with a message.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

public interface YA2WrapperPushCallback {
    public void success();

    public void error(int errorCode, String errorMessage);
}
