/*
 * Stand-in for the Kakao login SDK v2's User, not the real SDK (sign-in services are not rebuilt
 * here). Only the members this app calls, plus the constructor the host uses.
 */
package com.kakao.sdk.user.model;

public class User {

    private final Long id;
    private final Account kakaoAccount;

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
