/*
 * Declares the node operations BTree relies on: key lookup and child selection, and entry
 * insertion and deletion that report by boolean whether they succeeded. It also declares split and
 * merge, which move entries between nodes. Each node exposes an entry count, a leaf flag, an
 * underflow test and an int link, which BTree uses as an inner node's first child.
 */
package com.midetix.common.btree;

import com.midetix.common.Block;
import com.midetix.common.TQKException;
import com.midetix.common.util.vector.ByteVector;

public interface BTreeNode extends Block {
	/**
	 * Size constants of 16384, 1024 and 65536.
	 */
	public final int DEFAULT_SIZE = 16 * 1024;
	public final int MIN_SIZE = 1 * 1024;
	public final int MAX_SIZE = 64 * 1024;
	
	public int getCount();
	
	public boolean isLeaf();
	public boolean isUnderflow();
	
	public int getLink();
	public void setLink(int link);
	public byte[] getKey(int index);
	public byte[] getValue(int index);
	
	public int currentIndex(BTreeNode child);
	/**
	 * BTree treats a negative sibling id as no sibling; v receives the parent separator.
	 */
	public int beforeSibling(int index, ByteVector v);
	public int afterSibling(int index, ByteVector v);
	
	/**
	 * Child id to descend to for the key; BTree treats a negative result as an error.
	 */
	public int next(byte[] key, int off, int len);
	public int moreThan(byte[] key, int off, int len) throws TQKException;
	public int lessThan(byte[] key, int off, int len) throws TQKException;
	
	public boolean isExist(byte[] key, int off, int len);
	public int findIndex(byte[] key, int off, int len);
	public byte[] find(byte[] key, int off, int len);
	
	public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException; 
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException;
	/**
	 * BTree splits when this returns false.
	 */
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException;
	public boolean checkInsert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException;
	public boolean delete(int index) throws TQKException;
	public boolean delete(byte[] key, int off, int len) throws TQKException;
	public boolean changeNodeKey(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException;
	
	public boolean rotateLeft(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode newNode, ByteVector mid) throws TQKException;
	public boolean rotateRight(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode newNode, ByteVector mid) throws TQKException;
	/**
	 * Fills newNode and mid, the separator BTree then inserts into the parent.
	 */
	public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode newNode, ByteVector mid) throws TQKException;
	/**
	 * BTree leaves the nodes apart when this returns false.
	 */
	public boolean merge(BTreeNode node, ByteVector mid) throws TQKException;
	public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException;
}
