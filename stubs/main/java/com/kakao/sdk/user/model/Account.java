/*
 * Stand-in for the Kakao login SDK v2's Account, not the real SDK (sign-in services are not
 * rebuilt here). Only the members this app calls, plus the constructor the host uses.
 */
package com.kakao.sdk.user.model;

public class Account {

    private final String name;
    private final String email;
    private final String phoneNumber;

    public Account(String name, String email, String phoneNumber) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
