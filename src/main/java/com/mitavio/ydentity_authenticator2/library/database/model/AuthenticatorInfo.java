/*
 * Fixed authenticator identity values, served by static getters that return literals, plus a
 * mutable per-instance version number.
 */
package com.mitavio.ydentity_authenticator2.library.database.model;

public class AuthenticatorInfo {

    // constant values
    private final String aaid = "00574b4b-f1d0-5941-0200-ffffffff0001";
    private final String algorithm = "ES256";

    public int version;

    public static String getAaid () {
        return "00574b4b-f1d0-5941-0200-ffffffff0001";
    }

    /**
     * ES256 names ECDSA over curve P-256 with SHA-256.
     */
    public static String getAlgorithm () {
        return "ES256";
    }
}
