/*
 * Views part of a byte array as an offset plus a length; set stores the caller's array reference
 * without copying it or checking bounds.
 */
package com.midetix.common.util.vector;

/**
 * 帶有長度的byte向量
 *
 */
public class ByteVector {
    public byte[] array;
    public int off;
    public int len;

    public ByteVector() {
        // A zero-length array with off and len both 0 makes a valid empty slice.
        this.array = new byte[0];
    }

    public ByteVector(byte[] array, int off, int len) {
        this.set(array, off, len);
    }

    public void set(byte[] array, int off, int len) {
        this.array = array;
        this.off = off;
        this.len = len;
    }

}
