/*
 * Declares a numbered, sized unit of bytes whose contents can be read, replaced and flagged as
 * changed.
 */
package com.midetix.common;

import com.midetix.common.util.vector.ByteVector;

public interface Block {
	public int size();
	public int getID();
	public void setID(int id);
	
	public ByteVector getData() throws TQKException;
	public void setData(byte[] data) throws TQKException;
	
	public boolean getChanged();
	public void setChanged(boolean changed);
}
