/*
 * Checks that a byte array holds exactly one well-formed CBOR data item and, while doing so,
 * builds a diagnostic-style text rendering such as {1: "abc", 2: h'0a0b'}. isWellFormed clears the
 * rendering and decodes from offset 0; readItem parses one item header plus any string payload and
 * reports its size, while decodeItem, decodeArray and decodeMap recurse through nested containers,
 * return the bytes they consumed and append text as they go. The rendering lives in a static field
 * shared by all instances. Tagged items and most simple or floating-point values end in
 * YA2Exception.
 */
package com.mitavio.ydentity_authenticator2.library.cbor;

import com.mitavio.ydentity_authenticator2.library.util.CryptoUtil;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;
import com.mitavio.ydentity_authenticator2.library.util.YA2Exception;

import org.spongycastle.util.encoders.Hex;

public final class CborDecoder {
    /**
     * Shared rendering built up by append; isWellFormed resets it before decoding and prints it
     * afterwards.
     */
    private static String decoded = "";
    enum MajorType {
        UnsignedInteger(0x0),
        NegativeInteger(0x1),
        ByteString(0x2),
        TextString(0x3),
        ArrayOfItems(0x4),
        MapOfPairsOfDataItems(0x5),
        OptionalSemanticTagging(0x6),
        FloatingPointsAndSimpleData(0x7);
        final int code;

        MajorType(int code) {
            this.code = code;
        }
    }

    /**
     * Turns a count that readItem stored as text back into an int; a count too large for int,
     * possible with an eight-byte length, becomes a YA2Exception.
     */
    private static int toInt(String input) throws YA2Exception {
        try {
            return Integer.parseInt(input);
        }
        catch (NumberFormatException e) {
            throw new YA2Exception("Invalid Integer["+input+"]");
        }
    }

    private static MajorType majorTypeOf(byte mt) throws YA2Exception{
        // The shift sign-extends the byte, so the mask is what keeps the top three bits: 0xA1 is
        // -95 as a byte, -95 >> 5 is -3, and -3 & 0x7 is 5, the map type.
        int mTypeField = (mt >> 5) & 0x7;
        MajorType[] mTypes = MajorType.values();
        for (MajorType mType : mTypes) {
            if (mTypeField == mType.code) {
                return mType;
            }
        }
        throw new YA2Exception("Invalid CBOR MajorType[" + mTypeField + "]");
    }

    /**
     * Holds one parsed header: the major type, its value as text and the bytes taken by the header
     * plus any string payload; container contents are not counted in length.
     */
    private final class DataItem {
        public DataItem(MajorType type, String value, int length) {
            this.type = type;
            this.value = value;
            this.length = length;
        }

        MajorType type;
        String value;
        int length;
    }

    /**
     * Parses only the item at pos without descending into containers. Example: 63 61 62 63 gives
     * major type 3 with additional info 3, so "abc" is copied and the length is 4.
     */
    private DataItem readItem(byte[] input, int pos) throws YA2Exception {
        if (input == null) {
            throw new YA2Exception("Input Data is null");
        }

        if (pos >= input.length) {
            throw new YA2Exception("Invalid Position["+pos+"] : Input length["+input.length+"]");
        }

        int start = pos;
        MajorType mType = majorTypeOf(input[pos]);
        String mValue = "";
        int addLength;
        // The low five bits either are the value itself (0 to 23) or give the number of following
        // bytes that carry it.
        int aInfo = input[pos] & 0x1f;

        if (aInfo >= 0 && aInfo <= 23) {
            addLength = 0;
        }
        else if (aInfo == 24) {
            addLength = 1;
        }
        else if (aInfo == 25) {
            addLength = 2;
        }
        else if (aInfo == 26) {
            addLength = 4;
        }
        else if (aInfo == 27) {
            addLength = 8;
        }
        else {
            // Additional info 28 to 31 is rejected, so indefinite-length items are not supported.
            throw new YA2Exception("Invalid input");
        }

        if (mType == MajorType.UnsignedInteger || mType == MajorType.NegativeInteger) {
            long value = 0;
            if (addLength == 0) {
                value = (long)aInfo;
                pos++;
            }
            else {
                // Example: 19 01 F4 has additional info 25, so the two bytes after the header are
                // read and the item length is 3.
                value = CryptoUtil.bytesToLong(input, pos+1, addLength);
                pos += (addLength + 1);
            }
            if (mType == MajorType.UnsignedInteger) {
                mValue = value + "";
            }
            else {
                // CBOR stores a negative integer as -1 minus the encoded value, so 20 decodes to
                // -1 and 38 63 to -100.
                mValue = (-1-value) + "";
            }
        }

        else if (mType == MajorType.ByteString || mType == MajorType.TextString) {
            long value = 0;
            if (addLength == 0) {
                value = (long)aInfo;
                pos++;
            }
            else {
                value = CryptoUtil.bytesToLong(input, pos + 1, addLength);
                pos += (addLength + 1);
            }

            // A declared payload longer than the remaining bytes raises YA2Exception before the
            // copy.
            if (pos + value > input.length) {
                throw new YA2Exception("Invalid Data");
            }
            byte[] payload = new byte[(int)value];
            System.arraycopy(input, pos, payload, 0, (int) value);
            pos += (int)value;

            if (mType == MajorType.ByteString) {
                mValue = Hex.toHexString(payload);
            }
            else {
                mValue = new String(payload);
            }
        }

        else if (mType == MajorType.ArrayOfItems || mType == MajorType.MapOfPairsOfDataItems) {
            long value = 0;
            if (addLength == 0) {
                value = (long)aInfo;
                pos++;
            }
            else {
                value = CryptoUtil.bytesToLong(input, pos + 1, addLength);
                pos += (addLength + 1);
            }
            // Arrays store their element count and maps their pair count; callers decode the
            // contents right after this header.
            mValue = String.valueOf(value);
        }

        else if (mType == MajorType.OptionalSemanticTagging) {
            throw new YA2Exception("Not supported Major type ["+ MajorType.OptionalSemanticTagging.name()+ "]");
        }

        else if (mType == MajorType.FloatingPointsAndSimpleData){
            // Only false, true, null and undefined are accepted; floating-point forms (additional
            // info 25 to 27) and other simple values throw.
            if (aInfo == 20) {
                mValue = "false";
            }
            else if (aInfo == 21) {
                mValue = "true";
            }
            else if (aInfo == 22) {
                mValue = "null";
            }
            else if (aInfo == 23) {
                mValue = "undefined";
            }
            else {
                throw new YA2Exception("Not supported  FloatingPointsAndSimpleData Additional Info["+aInfo+"]");
            }
            pos++;
        }

        // the item's length is the number of bytes its header and value take
        return new DataItem(mType, mValue, pos - start);
    }

    /**
     * Returns the total bytes consumed including nested content; for a container that is its
     * header length plus what decodeMap or decodeArray consumed.
     */
    private int decodeItem(byte[] input, int pos) throws YA2Exception {
        int decodedLength = 0;
        DataItem item = readItem(input, pos);
        decodedLength += item.length;

        if (item.type == MajorType.UnsignedInteger || item.type == MajorType.NegativeInteger || item.type == MajorType.ByteString || item.type == MajorType.TextString) {
            append(item.type, item.value);
        }

        else if (item.type == MajorType.MapOfPairsOfDataItems) {
            pos += item.length;
            int length = toInt(item.value);
            decodedLength += decodeMap(input, pos, length);
        }

        else if (item.type == MajorType.ArrayOfItems) {
            pos += item.length;
            int length = toInt(item.value);
            decodedLength += decodeArray(input, pos, length);
        }

        else if (item.type == MajorType.OptionalSemanticTagging) {
            return 0;
        }

        else if (item.type == MajorType.FloatingPointsAndSimpleData) {
            append(MajorType.FloatingPointsAndSimpleData, item.value);
        }

        return decodedLength;
    }

    /**
     * Renders length consecutive items inside "[" and "]" and returns the bytes consumed,
     * excluding the array header that the caller already counted.
     */
    private int decodeArray(byte[] input, int pos, int length) throws YA2Exception {
        int decodedLength = 0;
        int posOfNext = pos;
        append(MajorType.ArrayOfItems, "[");
        for (int i = 0; i < length; i++) {
            // Each element is read here to choose a path; scalars are then parsed again by
            // decodeItem, which renders them and returns their length.
            DataItem item = readItem(input, posOfNext);
            if (item.type == MajorType.UnsignedInteger || item.type == MajorType.NegativeInteger || item.type == MajorType.ByteString || item.type == MajorType.TextString) {
                int itemLength = decodeItem(input, posOfNext);
                decodedLength += itemLength;
                posOfNext += itemLength;
            }
            else {
                if (item.type == MajorType.MapOfPairsOfDataItems) {
                    posOfNext += item.length;
                    decodedLength += item.length;
                    int mapLength = toInt(item.value);
                    int itemLength = decodeMap(input, posOfNext, mapLength);
                    decodedLength += itemLength;
                    posOfNext += itemLength;
                }
                else if (item.type == MajorType.ArrayOfItems) {
                    posOfNext += item.length;
                    decodedLength += item.length;
                    int arLength = toInt(item.value);
                    int itemLength = decodeArray(input, posOfNext, arLength);
                    decodedLength += itemLength;
                    posOfNext += itemLength;
                }
                else {
                    // Simple values such as true or null throw inside arrays, whereas decodeMap
                    // accepts them.
                    throw new YA2Exception("Not Supported Major Type");
                }
            }
            if (i + 1 < length) {
                append(MajorType.ArrayOfItems, ", ");
            }
        }
        append(MajorType.ArrayOfItems, "]");
        return decodedLength;
    }

    private int decodeMap(byte[] input, int pos, int length) throws YA2Exception {
        int decodedLength = 0;
        int posOfNext = pos;
        append(MajorType.MapOfPairsOfDataItems, "{");
        // Reads length*2 items, alternating key and value.
        for (int i = 0; i < length * 2; i++) {
            DataItem item = readItem(input, posOfNext);
            if (item.type == MajorType.UnsignedInteger || item.type == MajorType.NegativeInteger || item.type == MajorType.ByteString || item.type == MajorType.TextString) {
                int itemLength = decodeItem(input, posOfNext);
                decodedLength += itemLength;
                posOfNext += itemLength;
            }
            else {
                if (item.type == MajorType.MapOfPairsOfDataItems) {
                    posOfNext += item.length;
                    decodedLength += item.length;
                    int mapLength = toInt(item.value);
                    int itemLength = decodeMap(input, posOfNext, mapLength);
                    decodedLength += itemLength;
                    posOfNext += itemLength;
                }
                else if (item.type == MajorType.ArrayOfItems) {
                    posOfNext += item.length;
                    decodedLength += item.length;
                    int arLength = toInt(item.value);
                    int itemLength = decodeArray(input, posOfNext, arLength);
                    decodedLength += itemLength;
                    posOfNext += itemLength;
                }
                else if (item.type == MajorType.OptionalSemanticTagging) {
                    throw new YA2Exception("Not Supported Major Type["+item.type+"]");
                }
                else if (item.type == MajorType.FloatingPointsAndSimpleData) {
                    int itemLength = decodeItem(input, posOfNext);
                    decodedLength += itemLength;
                    posOfNext += itemLength;
                }
                else{
                    throw new YA2Exception("Not Supported Major Type["+item.type+"]");
                }
            }
            // Even indexes are keys, so ": " follows each key and ", " each value but the last;
            // for two pairs, i = 0..3 gives {k: v, k: v}.
            if ((i + 1) % 2 == 1) {
                append(MajorType.MapOfPairsOfDataItems, ": ");
            }
            if (i + 1 < (length*2) && (i + 1) % 2 == 0) {
                append(MajorType.MapOfPairsOfDataItems, ", ");
            }
        }
        append(MajorType.MapOfPairsOfDataItems, "}");
        return decodedLength;
    }

    /**
     * Byte strings become h'..', text strings get double quotes, and everything else is appended
     * as given.
     */
    private static void append(MajorType type, String value) {
        if (type == MajorType.UnsignedInteger) {
            decoded = decoded + value;
        }
        else if (type == MajorType.NegativeInteger) {
            decoded = decoded + value;
        }
        else if (type == MajorType.ByteString) {
            decoded = decoded + "h'" + value + "'";
        }
        else if (type == MajorType.TextString) {
            decoded = decoded + "\"" + value + "\"";
        }
        else if (type == MajorType.ArrayOfItems) {
            decoded = decoded + value;
        }
        else if (type == MajorType.MapOfPairsOfDataItems) {
            decoded = decoded + value;
        }
        else {
            decoded = decoded + value;
        }
    }

    /**
     * Returns true only when decoding ends without an exception and consumes exactly the input
     * length; null or empty input fails in readItem. The rendering is printed in every case except
     * a length mismatch.
     */
    public final boolean isWellFormed(byte[] input) {
        boolean result = true;
        decoded = "";

        try {
            int length = decodeItem(input, 0);
            // Input 01 02 decodes one item of length 1, which differs from 2, so trailing bytes
            // give false.
            if (length != input.length) {
                YA2Debug.print("decodeCBOR diff length["+ input.length + " : " + length +"]");
                return false;
            }
        }
        catch (YA2Exception e) {
            result = false;
            e.printStackTrace();
        }
        catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        if (result == false) {
            YA2Debug.print("mDebugMsg : " + decoded);
        }
        else {
            YA2Debug.print("mDebugMsg : " + decoded);
        }

        return result;
    }
}
