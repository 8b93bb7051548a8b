/*
 * Stand-in for the Naver login SDK's NidProfile, not the real SDK (sign-in services are not
 * rebuilt here). Only the members this app calls, plus the constructor the host uses.
 */
package com.navercorp.nid.profile.data;

public class NidProfile {

    private final String id;
    private final String name;
    private final String mobile;
    private final String email;

    public NidProfile(String id, String name, String mobile, String email) {
        this.id = id;
        this.name = name;
        this.mobile = mobile;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }
}
