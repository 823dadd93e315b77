/*
 * Views part of a char array as an offset plus a length; set stores the caller's array reference
 * without copying it or checking bounds.
 */
package com.midetix.common.util.vector;

/**
 * 帶有長度的char向量
 *
 */
public class CharVector {
    public char[] array;
    public int off;
    public int len;

    public CharVector() {
        // A zero-length array with off and len both 0 makes a valid empty slice.
        this.array = new char[0];
    }

    public CharVector(char[] array, int off, int len) {
        this.set(array, off, len);
    }

    public void set(char[] array, int off, int len) {
        this.array = array;
        this.off = off;
        this.len = len;
    }

}
