/*
 * Delivers a client operation's outcome as either a JSON string or an error code with a message.
 */
package com.mitavio.ydentity_authenticator2.library.client;

public interface YA2ClientCallback {
    public void success(String resJson);
    public void error(int errCode, String message);
}
