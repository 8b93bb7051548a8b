/*
 * Creates and stores an auth code and OTP key, then derives time-based one-time passwords from
 * that key. makeAuthCode checks the server token, builds a random code with check characters,
 * hashes it with the token into a 32-byte key, and writes the code, hex key and digit count to
 * YA2DataBase. getAuthCode and genOtp read those stored values back, so makeAuthCode must run
 * first. genOtp truncates a keyed hash of the current time window to the stored digit count.
 */
package com.mitavio.ydentity_authenticator2.library.wrapper;

import android.content.Context;

import com.mitavio.ydentity_authenticator2.library.YA2ErrorCode;
import com.mitavio.ydentity_authenticator2.library.checksum.CheckDigit;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import java.security.SecureRandom;
import java.util.Random;

import org.spongycastle.util.encoders.Hex;

public class YA2WrapperOTP implements YA2ErrorCode {

    /**
     * Same as the three-argument overload with a fixed OTP length of 6 digits.
     */
    static public void makeAuthCode(Context mContext, String userToken) throws YA2Exception {
        makeAuthCode(mContext, userToken, 6);
    }


    // Generates the auth code, derives the OTP key from it and stores both.
    // authCode : three groups of 4 random digits followed by a group of check characters, separated by '-'
    static public void makeAuthCode(Context mContext, String userToken, int otpDigit) throws YA2Exception {
        if (mContext == null) {
            throw new YA2Exception("Context is null");
        }

        if (userToken == null) {
            throw new YA2Exception("Server Token is null");
        }

        // Accepted OTP lengths are 4 through 10; the length is stored and later used by genOtp for
        // both modulo and zero padding.
        if (otpDigit < 4) {
            throw new YA2Exception("OTP length must be 4 or greater");
        }

        if (otpDigit > 10) {
            throw new YA2Exception("Maximum OTP length is 10");
        }

        // The token must pass CheckDigit.isValidChecksum before any random digits are generated or
        // stored.
        if (!CheckDigit.isValidChecksum(userToken)) {
            throw new YA2Exception("Invalid serverToken");
        }

        // Each digit is drawn independently from 0-9, so after these loops the code looks like
        // "1234-5678-9012-".
        Random mRnd = new SecureRandom();
        String authCode = "";

        for (int i = 0; i < 4; i++) {
            authCode += mRnd.nextInt(10);
        }

        authCode += "-";

        for (int i = 0; i < 4; i++) {
            authCode += mRnd.nextInt(10);
        }

        authCode += "-";

        for (int i = 0; i < 4; i++) {
            authCode += mRnd.nextInt(10);
        }

        authCode += "-";

        // The checksum covers the 12 digits concatenated with userToken, so the same digits give
        // different check characters for different tokens; only its first two characters are kept.
        String checksum = CheckDigit.computeChecksum(CryptoUtil.sha256((authCode.replace("-", "") + userToken).getBytes()));

        authCode += checksum.substring(0, 1);
        authCode += checksum.substring(1, 2);
        // A final checksum is computed over the 14 characters built so far, with dashes removed,
        // and appended to the fourth group.
        authCode += CheckDigit.computeChecksum(CryptoUtil.sha256(authCode.replaceAll("-", "").getBytes()));

        // The key depends on the full auth code without dashes, the token and a fixed salt; the
        // length check rejects any hash that is not 32 bytes.
        byte[] keyBytes = CryptoUtil.sha256((authCode.replace("-", "") + userToken + "Ydentity-Salt").getBytes());
        if (keyBytes == null || keyBytes.length != 32) {
            throw new YA2Exception("Generate key Fail");
        }

        String keyHex = Hex.toHexString(keyBytes);

        // Any failure during init or write is reported only as "DB write fail"; the original
        // exception is not kept.
        try {
            YA2DataBase.init(mContext);
            YA2DataBase.writeOtpData(authCode, keyHex, otpDigit);
        } catch (Exception e) {
            throw new YA2Exception("DB write fail");
        }
    }

    static public String getAuthCode(Context mContext) throws YA2Exception {
        if (mContext == null) {
            throw new YA2Exception("Context is null");
        }

        String authCode;

        try {
            YA2DataBase.init(mContext);
            authCode = YA2DataBase.getOtpDataAuthCode();
        } catch (Exception e) {
            throw new YA2Exception("DB read fail");
        }

        if (authCode == null) {
            throw new YA2Exception("AuthCode is not set");
        }

        return authCode;
    }

    /**
     * Unlike the other methods, database errors here are not wrapped in a YA2Exception.
     */
    static public void delete(Context mContext) throws YA2Exception {
        if (mContext == null) {
            throw new YA2Exception("Context is null");
        }

        YA2DataBase.init(mContext);
        YA2DataBase.deleteOtp();
    }

    static public String genOtp(Context mContext, int validTime) throws YA2Exception {
        if (mContext == null) {
            throw new YA2Exception("Context is null");
        }

        // Together with the next check, validTime must lie in 30..3599 seconds.
        if (validTime <= 0 || validTime >= 60 * 60) {
            throw new YA2Exception("Invalid Interval");
        }

        if (validTime < 30) {
            throw new YA2Exception("Too short interval");
        }

        String keyHex;

        try {
            YA2DataBase.init(mContext);
            keyHex = YA2DataBase.getOtpDataKeyHex();
        } catch (Exception e) {
            throw new YA2Exception("DB read fail");
        }

        if (keyHex == null) {
            throw new YA2Exception("OTP key is not set");
        }

        byte key[] = Hex.decode(keyHex);
        if (key == null) {
            throw new YA2Exception("Invalid key");
        }

        // A stored length of 0 is treated as no OTP configured.
        int otpSize = YA2DataBase.getOtpDataOtpSize();
        if (otpSize == 0) {
            throw new YA2Exception("Invalid OTP length");
        }

        // The window value is divided by 1000 and written big-endian into 8 bytes, e.g. 0x65A1B2C3
        // becomes 00 00 00 00 65 A1 B2 C3.
        long window = CheckDigit.currentWindowTime(validTime) / 1000;

        byte[] windowByte = new byte[8];
        for (int i = 7; i >= 0; i--) {
            windowByte[i] = (byte) (window & 0xff);
            window >>= 8;
        }

        byte[] hash = CryptoUtil.hmacSha256(key, windowByte);
        if (hash == null) {
            return null;
        }

        int otpValue = 0;

        // The low nibble of the last byte picks an offset of 0..15, and four bytes from there are
        // joined big-endian. With a 32-byte hash the last index read is at most 18, so the bounds
        // break is not reached.
        int offset = (hash[hash.length - 1] & 0x0f);
        if (hash != null && hash.length != 0) {
            int offset1 = (offset + hash.length) % hash.length;
            for (int i = offset1; i < offset1 + 4; i++) {
                if (i >= hash.length) {
                    break;
                }

                otpValue = otpValue << 8 | (hash[i] & 0xff);
            }
        }

        // Clearing the sign bit and taking the modulo gives the digits, e.g. 0x1A2B3C4D =
        // 439041101 with 6 digits gives 41101, which is padded to "041101".
        otpValue = otpValue & 0x7fffffff;
        otpValue = otpValue % ((int) Math.pow(10f, otpSize));
        otpValue = otpValue < 0 ? otpValue * -1 : otpValue;

        String value = String.valueOf(otpValue);
        while (value.length() < otpSize) {
            value = "0" + value;
        }

        return value;
    }

    /**
     * Returns expire minus the whole seconds elapsed since the value CheckDigit.currentWindowTime
     * returns for this expire.
     */
    static public int getValidTime(Context mContext, int expire) throws YA2Exception {
        if (mContext == null) {
            throw new YA2Exception("Context is null");
        }

        long window = CheckDigit.currentWindowTime(expire);
        int validTime = expire - (int) (System.currentTimeMillis() - window) / 1000;

        return validTime;
    }

}
