/*
 * Views part of a long array as an offset plus a length; set stores the caller's array reference
 * without copying it or checking bounds.
 */
package com.midetix.common.util.vector;

/**
 * 帶有長度的long向量
 *
 */
public class LongVector {
    public long[] array;
    public int off;
    public int len;

    public LongVector() {
        // A zero-length array with off and len both 0 makes a valid empty slice.
        this.array = new long[0];
    }

    public LongVector(long[] array, int off, int len) {
        this.set(array, off, len);
    }

    public void set(long[] array, int off, int len) {
        this.array = array;
        this.off = off;
        this.len = len;
    }

}
