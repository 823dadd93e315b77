/*
 * Views part of an int array as an offset plus a length; set stores the caller's array reference
 * without copying it or checking bounds.
 */
package com.midetix.common.util.vector;

/**
 * 帶有長度的int向量
 *
 */
public class IntVector {
    public int[] array;
    public int off;
    public int len;

    public IntVector() {
        // A zero-length array with off and len both 0 makes a valid empty slice.
        this.array = new int[0];
    }

    public IntVector(int[] array, int off, int len) {
        this.set(array, off, len);
    }

    public void set(int[] array, int off, int len) {
        this.array = array;
        this.off = off;
        this.len = len;
    }

}
