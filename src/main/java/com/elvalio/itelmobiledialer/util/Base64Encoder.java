package com.elvalio.itelmobiledialer.util;

import java.util.Base64;

/**
 * Base64 in place: the result replaces the input at the same offset and its length is returned.
 */
public class Base64Encoder {

    public static int encode(byte[] data, int offset, int length) {
        byte[] out = Base64.getEncoder().encode(java.util.Arrays.copyOfRange(data, offset, offset + length));
        System.arraycopy(out, 0, data, offset, out.length);
        return out.length;
    }

    public static int decode(byte[] data, int offset, int length) {
        byte[] out = Base64.getDecoder().decode(java.util.Arrays.copyOfRange(data, offset, offset + length));
        System.arraycopy(out, 0, data, offset, out.length);
        return out.length;
    }
}
