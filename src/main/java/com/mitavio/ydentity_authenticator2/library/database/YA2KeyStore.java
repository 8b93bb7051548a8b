/*
 * Wraps the Android keystore: it creates EC signing key pairs under random aliases, exports a
 * key's public key and signs data with SHA256withECDSA. Each operation opens AndroidKeyStore anew,
 * and the signing and export paths first check that the alias exists, rewrapping platform
 * exceptions as YA2Exception. genSign resolves the alias through the YA2DataBase credential
 * record, while YA2DataBase.saveCredential calls generateKeyPair and getPublicKey when
 * registering.
 */
package com.mitavio.ydentity_authenticator2.library.database;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Random;

import org.spongycastle.util.encoders.Hex;

public class YA2KeyStore {
    /**
     * load(null) must precede any query on AndroidKeyStore; any failure is rethrown as
     * YA2Exception carrying the original message.
     */
    private static boolean keyExists(String keyAlias) throws YA2Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(keyAlias);
        } catch (Exception e) {
            e.printStackTrace();
            throw(new YA2Exception("KeyStore Error : " + e.getMessage()));
        }
    }

    private static byte[] signWithAlias(String keyAlias, byte[] challenge) throws YA2Exception {
        if(!keyExists(keyAlias))
            throw(new YA2Exception("Not exist Alias"));
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            PrivateKey privKey = null;
            // Below Android P the private key is taken from its PrivateKeyEntry; from P on getKey
            // is used directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
                privKey = privateKeyEntry.getPrivateKey();
            } else {
                privKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            }

            // SHA256withECDSA hashes the input itself, so callers pass raw data; SHA-256 is among
            // the digests the key was created to allow.
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(privKey, new SecureRandom());
            sign.update(challenge);
            byte[] signature = sign.sign();
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
            throw(new YA2Exception("KeyStore Error : " + e.getMessage()));
        }
    }


    public static byte[] genSign(String rpId, byte[] credentialId, byte[] dataforSign) throws YA2Exception {
        // Throws YA2Exception when no credential record exists for rpId and credentialId, before
        // the keystore is opened.
        String keyAlias = YA2DataBase.getKeystoreAlias(rpId, credentialId);
        return signWithAlias(keyAlias, dataforSign);
    }

    public static String generateKeyPair() throws YA2Exception {
        String keyAlias;
        // Draws 10 random bytes, giving a 20-character hex alias, and draws again while that alias
        // is already taken.
        do {
            int randomLen = 10;
            byte[] aliasRandom = new byte[randomLen];
            Random random = new Random();
            random.nextBytes(aliasRandom);
            keyAlias = Hex.toHexString(aliasRandom);
        } while (keyExists(keyAlias));

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // The key may only sign and verify, with SHA-256 or SHA-512 digests; it stays in the
            // keystore and only its alias is returned.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(keyAlias,
                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .build());
            keyPairGenerator.generateKeyPair();
            return keyAlias;
        } catch (Exception e) {
            e.printStackTrace();
            throw(new YA2Exception("Generate Keypair Fail : " + e.getMessage()));
        }
    }

    public static byte[] getPublicKey(String keyAlias) throws YA2Exception {
        if(!keyExists(keyAlias))
            throw (new YA2Exception("Not exist Alias"));
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            Certificate certificate = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
                certificate = privateKeyEntry.getCertificate();
            } else {
                certificate = keyStore.getCertificate(keyAlias);
            }
            // getEncoded gives the public key in X.509 encoding; YA2DataBase hashes these bytes
            // with SHA-1 to form the credential id.
            byte[] publicKey = certificate.getPublicKey().getEncoded();
            YA2Debug.printHex("getPublicKey publicKey", publicKey);
            return publicKey;
        } catch (Exception e) {
            e.printStackTrace();
            throw(new YA2Exception("KeyStore Error : " + e.getMessage()));
        }
    }


}
