package com.mitavio.ydentity_authenticator2.library.database.model;

/**
 * Plain holder of public fields; YA2DataBase stores it as JSON. The counter is a number, and the
 * user id (publicKey) and the credential id (signature) are byte arrays.
 */
public class KeyRecord {
    public String keyId;
    public byte[] publicKey;
    public int counter;
    public String serviceName;
    public String accountName;
    public String appId;
    public String userId;
    public String displayName;
    public String timestamp;
    public byte[] signature;
}
