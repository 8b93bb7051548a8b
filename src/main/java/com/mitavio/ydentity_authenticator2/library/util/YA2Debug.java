/*
 * Writes debug output to logcat under the tag YA2. Output is gated by a static flag that is off by
 * default. setDebugEnable and setDebugDisable switch this flag and native-side debugging together.
 * printHex writes a hex dump of 16 bytes per row, followed by a printable-character column.
 */
package com.mitavio.ydentity_authenticator2.library.util;

import android.util.Log;

import com.mitavio.ydentity_authenticator2.library.YA2Native;

public class YA2Debug {

    private static boolean enabled = false;

    public static void print(String msg) {
        if (!enabled)
            return;

        Log.d("YA2", msg);
    }

    public static void printHex(String tag, byte[] input) {
        if (!enabled)
            return;

        // Null input logs a note instead of a dump.
        if (input == null) {
            Log.d("YA2", "YUCDebug : Input is null");
            return;
        }

        Log.d("YA2", "[" + tag + "] " + input.length + " bytes");
        printHex(input);
    }

    /**
     * offset and size must lie within input. That range is copied and then dumped like a whole
     * array.
     */
    public static void printHex(String tag, byte[] input, int offset, int size) {
        if (!enabled)
            return;

        Log.d("YA2", "[" + tag + "] " + size + " bytes");
        byte[] slice = new byte[size];
        System.arraycopy(input, offset, slice, 0, size);
        printHex(slice);
    }

    public static void printHex(byte[] input) {
        if (!enabled)
            return;

        String msg = "";

        if (input == null) {
            msg = "YUCDebug : Input is null";
        } else {
            String ascii;
            String hex;
            char ch;
            char byte_h;
            char byte_l;
            int size = input.length;
            int col;
            // Rows run from 0 to size/16 inclusive. For 20 bytes len is 1, so row 0 shows 16 bytes
            // and row 1 shows 4. A size that is a multiple of 16 leaves a last row with no bytes,
            // printed as padding only.
            int len = size / 16;

            Log.d("YA2", "-------------------------------------------------------------------");
            Log.d("YA2", "01:02:03:04:05:06:07:08:09:10:11:12:13:14:15:16:   1234567890123456");
            Log.d("YA2", "================================================   ================");

            for (int row = 0; row <= len; row++) {
                hex = new String();

                // Each byte cell takes three characters, and the padding loop adds 17 - col gaps
                // of three spaces. The hex part is therefore always 51 characters and the ASCII
                // column lines up. With col 4 that is 12 + 39.
                col = Math.min(16, size - (row * 16));
                for (int i = 0; i < col; i++) {
                    // The high and low nibbles become two uppercase hex digits, followed by a
                    // colon.
                    byte_h = Character.forDigit((input[(row * 16) + i] >> 4) & 0x0F, 16);
                    byte_l = Character.forDigit((input[(row * 16) + i] & 0x0F), 16);

                    hex = hex + Character.toUpperCase(byte_h) + Character.toUpperCase(byte_l) + ":";
                }

                // pad the missing columns plus the separator before the ascii part
                for (int i = col; i <= 16; i++) {
                    hex = hex + "   ";
                }

                ascii = new String();
                for (int i = 0; i < col; i++) {
                    ch = (char) input[(row * 16) + i];

                    // Control characters such as newline print as dots, so each row stays on one
                    // log line.
                    if (Character.isISOControl(ch))
                        ascii = ascii + ".";
                    else
                        ascii = ascii + ch;
                }

                Log.d("YA2", hex + ascii);
            }

            msg = "-------------------------------------------------------------------\n";
        }

        Log.d("YA2", msg);
    }

    /**
     * Logs only the message and, unlike the other methods here, does not check the enabled flag.
     */
    public static void printStackTrace(YA2Exception e) {
        Log.d("YA2", String.valueOf(e.getMessage()));
    }

    public static void setDebugDisable() {
        enabled = false;
        YA2Native.YA2_DebugDisable();
    }

    public static void setDebugEnable() {
        enabled = true;
        YA2Native.YA2_DebugEnable();
    }

}
