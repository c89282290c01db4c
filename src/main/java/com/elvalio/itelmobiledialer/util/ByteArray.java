/*
 * Growable byte buffer whose content is a window of a public array, so callers can set arr, offset
 * and length themselves. Appends and prepends copy bytes in and grow the array through
 * ensureCapacity. equals, hashCode and toString look only at the window.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte buffer used for every packet: the content is arr[offset .. offset + length). A new buffer
 * of a given capacity is empty; appends grow the array when it is full.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(2000);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        arr = s.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    /**
     * needed counts from offset, and a grown array is at least double the old one: 2000 bytes at
     * offset 0 holding 1990, plus 20 more, asks for 2010 and gets 4000.
     */
    private void ensureCapacity(int needed) {
        if (offset + needed > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(offset + needed, arr.length * 2));
        }
    }

    public ByteArray append(String s) {
        // String.valueOf turns a null string into the four characters "null", and those are
        // appended.
        return append(new ByteArray(String.valueOf(s)));
    }

    public ByteArray append(ByteArray b) {
        ensureCapacity(length + b.length);
        System.arraycopy(b.arr, b.offset, arr, offset + length, b.length);
        length += b.length;
        return this;
    }

    public ByteArray appendByte(int b) {
        ensureCapacity(length + 1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    /**
     * Puts b's content in front of this content.
     */
    public void prepend(ByteArray b) {
        ensureCapacity(length + b.length);
        // The old content moves right by b.length first and b then fills the gap; System.arraycopy
        // copes with the overlapping source and target ranges.
        System.arraycopy(arr, offset, arr, offset + b.length, length);
        System.arraycopy(b.arr, b.offset, arr, offset, b.length);
        length += b.length;
    }

    public int charAt(int i) {
        // Returns the signed byte, so 0xFF comes back as -1.
        return arr[offset + i];
    }

    /**
     * Replaces this content with a copy of b's.
     */
    public void copy(ByteArray b) {
        offset = 0;
        length = 0;
        append(b);
    }

    public byte[] getBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only the windows are compared, so the same bytes at different offsets, or in arrays of
        // different capacity, are equal.
        return o instanceof ByteArray && Arrays.equals(getBytes(), ((ByteArray) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
