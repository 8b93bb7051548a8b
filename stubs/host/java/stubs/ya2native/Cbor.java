/*
 * Encodes Java values to CBOR and back: write recurses through numbers, byte arrays, strings,
 * lists, maps and booleans, and head emits each item's initial byte and argument, while decode
 * walks the input through a one-element position array.
 */
package stubs.ya2native;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal CBOR (RFC 8949) codec for the two stand-ins, the native authenticator (ShadowYA2Native)
 * and the FIDO server (stubs.fido.FidoServer); not part of the real library. It covers what CTAP2
 * and WebAuthn messages hold: integers, byte and text strings, arrays, maps and booleans, all with
 * definite lengths. Decoded integers are Longs, maps keep their order.
 */
public final class Cbor {

    private Cbor() {
    }

    public static byte[] encode(Object item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, item);
        return out.toByteArray();
    }

    /** Decodes one item that must fill the whole input. */
    public static Object decode(byte[] input) {
        int[] position = {0};
        Object item = decode(input, position);
        if (position[0] != input.length) {
            throw new IllegalArgumentException("trailing bytes after the CBOR item");
        }
        return item;
    }

    /** Decodes the item that starts at position[0] and moves position[0] past it. */
    public static Object decode(byte[] input, int[] position) {
        int initial = input[position[0]++] & 0xFF;
        int major = initial >> 5;
        int info = initial & 0x1F;
        // Of the simple values only false and true decode; null, undefined and floats throw here,
        // though RFC 8949 defines them.
        if (major == 7) {
            if (info == 20 || info == 21) {
                return info == 21;
            }
            throw new IllegalArgumentException("unsupported simple value " + info);
        }
        if (info > 27) {
            throw new IllegalArgumentException("indefinite or reserved length");
        }
        long value = info;
        if (info >= 24) {
            value = 0;
            for (int i = 0; i < 1 << (info - 24); i++) {
                value = value << 8 | (input[position[0]++] & 0xFF);
            }
        }
        switch (major) {
            case 0:
                return value;
            case 1:
                return -1 - value;
            case 2:
            case 3:
                if (value > input.length - position[0]) {
                    throw new IllegalArgumentException("string runs past the input");
                }
                byte[] bytes = Arrays.copyOfRange(input, position[0], position[0] + (int) value);
                position[0] += (int) value;
                return major == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
            case 4:
                List<Object> list = new ArrayList<>();
                for (long i = 0; i < value; i++) {
                    list.add(decode(input, position));
                }
                return list;
            case 5:
                Map<Object, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < value; i++) {
                    map.put(decode(input, position), decode(input, position));
                }
                return map;
            default:
                throw new IllegalArgumentException("tags are not supported");
        }
    }

    private static void write(ByteArrayOutputStream out, Object item) {
        if (item instanceof Number) {
            long value = ((Number) item).longValue();
            head(out, value < 0 ? 1 : 0, value < 0 ? -1 - value : value);
        } else if (item instanceof byte[]) {
            byte[] bytes = (byte[]) item;
            head(out, 2, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (item instanceof String) {
            byte[] bytes = ((String) item).getBytes(StandardCharsets.UTF_8);
            head(out, 3, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (item instanceof List) {
            head(out, 4, ((List<?>) item).size());
            for (Object element : (List<?>) item) {
                write(out, element);
            }
        } else if (item instanceof Map) {
            // Entries go out in the map's iteration order; no keys are sorted into the canonical
            // order CTAP2 requires.
            head(out, 5, ((Map<?, ?>) item).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else if (item instanceof Boolean) {
            out.write((Boolean) item ? 0xF5 : 0xF4);
        } else {
            throw new IllegalArgumentException("cannot encode " + item);
        }
    }

    /** The initial byte and the 0, 1, 2, 4 or 8 bytes of the argument, big-endian. */
    private static void head(ByteArrayOutputStream out, int major, long value) {
        int extra = value < 24 ? 0 : value < 0x100 ? 1 : value < 0x10000 ? 2 : value < 0x100000000L ? 4 : 8;
        out.write(major << 5 | (extra == 0 ? (int) value : 24 + Integer.numberOfTrailingZeros(extra)));
        for (int i = extra - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }
}
