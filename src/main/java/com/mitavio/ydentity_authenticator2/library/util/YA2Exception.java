/*
 * Checked exception holding either an error code as decimal text or a message. Text messages are
 * also logged in debug mode.
 */
package com.mitavio.ydentity_authenticator2.library.util;

public class YA2Exception extends Exception {

    public YA2Exception() {
    }

    public YA2Exception(int errorCode) {
        super(Integer.toString(errorCode));
    }

    public YA2Exception(String message) {
        super(message);
        YA2Debug.print("YA2Exception occurred : "+message);
    }

}
