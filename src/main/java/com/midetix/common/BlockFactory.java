/*
 * Builds Blocks of one fixed size from an id and raw bytes.
 */
package com.midetix.common;

public interface BlockFactory {
	public int getSize();
	public Block create(int id , byte[] data) throws TQKException;
	
}
