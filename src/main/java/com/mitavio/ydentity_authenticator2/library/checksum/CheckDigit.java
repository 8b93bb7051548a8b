/*
 * Provides a time rounded down to a fixed slot within the current hour, and a two-digit checksum
 * over a digest. isValidChecksum uses that checksum to verify a numeric string whose last two
 * digits are the checksum of the SHA-256 of the preceding characters.
 */
package com.mitavio.ydentity_authenticator2.library.checksum;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;

public final class CheckDigit {
    /**
     * Precision is in seconds and must be positive, or the loop never ends. For example, 14:07:25
     * with precision 60 gives 445 seconds, which rounds down to slot 420, returning epoch millis
     * for 14:07:00 in the default time zone. On a parse failure it returns 0.
     */
    public static long currentWindowTime(int precision) {
        long currentTimeInMs = System.currentTimeMillis();
        String str_secs = new SimpleDateFormat("ss").format(currentTimeInMs);
        String str_mins = new SimpleDateFormat("mm").format(currentTimeInMs);
        int currTime = Integer.parseInt(str_mins)*60 + Integer.parseInt(str_secs);
        int slotTime = 0;

        for (int i = 0; i < 3600; i += precision) {
            if (i > currTime) {
                slotTime = i - precision;
                break;
            }
            slotTime = i;
        }

        String currWindowTime = new SimpleDateFormat("yyyy-MM-dd HH").format(currentTimeInMs);
        currWindowTime += ":" + (slotTime/60) + ":" + (slotTime%60);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long millis = 0;
        try {
            millis = format.parse(currWindowTime).getTime();
            return millis;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Adds the digest bytes as unsigned values, takes the sum mod 100, and left-pads it to two
     * digits. For example, {0xFF, 0x0A} gives 265, which becomes "65"; a sum of 7 gives "07", and
     * an empty array gives "00".
     */
    public static String computeChecksum(byte[] messageDigest)
    {
        int sum = 0;
        int digititem;
        String padded;

        for (int i = 0; i < messageDigest.length; i++) {
            digititem = messageDigest[i] & 0xff;
            sum += digititem;
        }

        sum = sum % (int)Math.pow(10, 2);
        padded = String.valueOf(sum);
        while (padded.length() < 2) {
            padded = "0" + padded;
        }
        return padded;
    }

    public static boolean isValidChecksum(final String inputString)
    {
        if (inputString == null)
            return false;
        if (inputString.length() < 2)
            return false;

        try
        {
            Integer.parseInt(inputString);
        }
        catch(Exception e)
        {
            return false;
        }

        // Every character except the last two is hashed, using the platform default charset to get
        // the bytes.
        final String msg = inputString.substring(0, inputString.length() - 2);

        byte[] destationSHA = CryptoUtil.sha256(msg.getBytes());

        return Integer.parseInt(CheckDigit.computeChecksum(destationSHA))
                == Integer.parseInt(inputString.substring(inputString.length() - 2));
    }
}
