/*
 * Static helpers for byte decoding, hashing and the app's signing-certificate facet id. Each hash
 * helper returns null instead of throwing when the algorithm or key is rejected.
 */
package com.mitavio.ydentity_authenticator2.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    /**
     * Reads len bytes starting at offset as a big-endian unsigned number, so the last byte lands
     * in the low 8 bits. For {0x01, 0x02} with len 2 the result is 0x0102 = 258. Only up to 8
     * bytes fit in a long.
     */
    public static long bytesToLong(byte[] b, int offset, int len) {
        long Return = 0;
        for (int i = len - 1; i >= 0; i--){
            Return |= (long)(b[offset + i] & 0xFF) << (8 * (len-i-1));
        }
        return Return;
    }

    /**
     * Builds "android:apk-key-hash:" plus the SHA-1 of the first signing certificate, in URL-safe
     * Base64 without padding or line breaks. The 20-byte digest gives 27
     * characters. Returns null if the package, certificate or digest lookup fails.
     */
    static public String getFacetId(Context context) {
        PackageInfo pInfo;
        String      facetId;

        try {
            // GET_SIGNATURES fills pInfo.signatures. Only the first entry is hashed, so an app
            // with several signers gets the id of that one certificate.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pInfo.signatures;

            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c;

            // Parsing the bytes as X.509 and then calling getEncoded yields the DER form, which is
            // what gets logged and hashed.
            c = (X509Certificate) cf.generateCertificate(input);
            YA2Debug.printHex("certificate", c.getEncoded());

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] certHash = md.digest(c.getEncoded());
            facetId = "android:apk-key-hash:" + Base64.encodeToString(certHash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).replace("=", "");
            YA2Debug.print("facetId : "+facetId);

            return facetId;
        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after a caught failure. YA2WrapperClient.reportError appends this result as
        // the text null.
        return null;
    }

    /**
     * True on API level 23 and above.
     */
    public static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns the 20-byte SHA-1 digest of data, or null if the provider has no SHA1.
     */
    public static byte[] sha1(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the 32-byte HMAC-SHA256 tag of message under key. It returns null when the algorithm
     * is missing or init rejects the key.
     */
    public static byte[] hmacSha256(byte[] key, byte[] message) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            return mac.doFinal(message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the 32-byte SHA-256 digest of data, or null if the algorithm is unavailable.
     */
    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
