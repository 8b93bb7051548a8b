/*
 * Result listener: success() with no data, or error() with a numeric code and message.
 */
package com.mitavio.ydentity_authenticator2.library.local;

public interface YA2LocalCallback {
    void success();
    void error(int errorCode, String errorMessage);
}
