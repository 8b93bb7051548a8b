package com.mitavio.ydentity_authenticator2.library.database.model;

/**
 * Plain holder of public fields; counter and signature are kept as strings, not numbers.
 */
public class KeyRecord {
    public String keyId;
    public String publicKey;
    public String counter;
    public byte[] serviceName;
    public String accountName;
    public String appId;
    public String userId;
    public byte[] displayName;
    public int timestamp;
    public String signature;
}
