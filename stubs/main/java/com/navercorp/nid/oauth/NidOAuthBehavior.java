/*
 * Stand-in for the Naver login SDK's NidOAuthBehavior, not the real SDK (sign-in services are not
 * rebuilt here).
 */
package com.navercorp.nid.oauth;

public enum NidOAuthBehavior {
    DEFAULT
}
