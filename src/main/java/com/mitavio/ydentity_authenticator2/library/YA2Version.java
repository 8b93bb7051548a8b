/*
 * Reports the library version as a fixed string.
 */
package com.mitavio.ydentity_authenticator2.library;

public class YA2Version {
    public static String getVersion() {
        return "2.3.4";
    }
}
