/*
 * Receives the authenticator's raw response bytes, including one-byte status replies.
 */
package com.mitavio.ydentity_authenticator2.library.authnr;

public interface YA2AuthnrCallback {
    public void response(byte[] responseData);
}
