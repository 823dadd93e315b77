/*
 * Stores a B-tree node of variable-length keys and values in one fixed-size byte array: a 7-byte
 * header, a search map of 4-byte position/length slots growing up from the header, and key/value
 * bytes packed downward from the end, so free space is the gap between them. search's binary
 * search assumes the slots are ordered by unsigned key bytes, and lookup, routing (next,
 * currentIndex, siblings) and every edit start from it. Insert, update, delete and key changes
 * slide the packed bytes and then rewrite the stored positions of every entry that moved. split,
 * the rotations and merge move runs of entries between two nodes through leftMove and rightMove,
 * handing the separator key back in a ByteVector. Count, leaf flag and link live in fields and
 * reach the array only when getData runs with the change flag set.
 */
package com.midetix.common.btree;

import com.midetix.common.TQKException;
import com.midetix.common.util.array.ByteArrayUtil;
import com.midetix.common.util.vector.ByteVector;

/* Variable Key/Value Entry in the Node
 * |-TreeNode---------------------------------------------------------------------------------------------------------------------|
 * | -Node Header-----------------------------------| -Search Map---------------------------| -Empty Space-------| -Entries-| |
 * | Leaf(boolean), Child Count(short), 1stValue(int)| Value Position(short), Value Length(short)| --Data Position-- |Key Value| |
 */
public class BTreeNodeVariable implements BTreeNode {
	/**
	 * The header is a 1-byte leaf flag, a 2-byte count and a 4-byte link, so map slot i starts at
	 * 7 + 4*i.
	 */
	private final int headerLength = 7;
	/**
	 * Entry 0's value and key sit at the very end of the array, and each later entry sits just
	 * below the previous one, so entry count-1 has the lowest offset.
	 */
	private byte[] data;
	private boolean leaf;
	private int id;
	private int nodeLength;
	private int count;
	/**
	 * In a leaf, split and merge use this as the ID of the next leaf to the right; in an internal
	 * node, next sends keys not above key 0 here. New nodes start at -1.
	 */
	private int link;
	/**
	 * Every edit sets this; getData writes the header fields into data only while it is true.
	 */
	private boolean change;
	private final int posLength = 2;
	private final int lenLength = 2;
	private final int entryLength = 4;
	/**
	 * This is the largest key length + value length + 4 that one entry may take, a third of the
	 * space after the header; for nodeLength 1024 that is (1024-7)/3 = 339.
	 */
	private int entryLimit;

	/*
	 * Create Method
	 */
	public BTreeNodeVariable(int id, int nodeLength, byte[] data) throws TQKException {
		if (nodeLength < MIN_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		} else if (nodeLength > MAX_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		}
		this.id = id;
		this.nodeLength = nodeLength;
		// The fields come from the given array's header, while nodeLength is the argument, not
		// data.length; change stays false.
		this.setData(data);
		entryLimit = (nodeLength-headerLength) / 3;
	}
	public BTreeNodeVariable(int id, int nodeLength, boolean leaf) throws TQKException {
		if (nodeLength < MIN_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		} else if (nodeLength > MAX_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		}
		this.id = id;
		this.nodeLength = nodeLength;
		this.leaf = leaf;
		data = new byte[nodeLength];
		link = -1;
		count = 0;
		entryLimit = (nodeLength-headerLength) / 3;
		// Marked changed so that the first getData writes the header into the fresh zeroed array.
		change = true;
	}
	/*
	 * Read Node Header/Write Node Header
	 */
	private void readHeader() throws TQKException {
		leaf = ByteArrayUtil.readBoolean(data, 0);
		count = ByteArrayUtil.readShort(data, 1);
		link = ByteArrayUtil.readInt(data, 3);
	}
	private void writeHeader() {
		ByteArrayUtil.writeBoolean(data, 0, leaf);
		ByteArrayUtil.writeShort(data, 1, count);
		ByteArrayUtil.writeInt(data, 3, link);
	}
	/*
	 * Node Position, Entry Data Setting Method
	 */
	private void writePosition(int index, int position) {
		ByteArrayUtil.writeShort(data, headerLength+(index*(posLength+lenLength)), position);
	}
	private void writeLength(int index, int length) {
		ByteArrayUtil.writeShort(data, headerLength+(index*(posLength+lenLength))+posLength, length);
	}
	private void writeEntry(int index, int position, int length) {
		writePosition(index, position);
		writeLength(index, length);
	}
	/*
	 * Data Offset/Length Method
	 * offset, length of key
	 * offset, length of value
	 */
	private int getKeyOffset(int index) {
		// Within an entry, the key bytes follow the value bytes directly.
		return getValueOffset(index) + getValueLength(index);
	}
	private int getKeyLength(int index) {
		// A key runs up to where the entry above it starts: with nodeLength 100, entry 0 has its
		// value at 90 with length 4, so its key is at 94..99, length 6.
		int prevOff = (index == 0) ? (nodeLength) : (getValueOffset(index-1));
		return prevOff - getKeyOffset(index);
	}
	/* 
	 * offset of entry
	 * offset, length of value
	 */
	private int getEntryOff(int index) {
		return headerLength + (index * (posLength + lenLength));
	}
	private int getValueOffset(int index) {
		return ByteArrayUtil.readShort(data, getEntryOff(index));
	}
	private int getValueLength(int index) {
		return ByteArrayUtil.readShort(data, getEntryOff(index)+posLength);
	}
	/* 
	 * search, compare, method Explanation
	 * search(key serching algorithm)
	 * compare(key value comparing)
	 */
	private int search(byte[] key, int off, int len) {//BSEARCH
		int low = 0;
		int mid = 0;
		int high = count - 1;
		int diff = 0;
		// Returns the match index, or the bitwise complement of the insertion point, so any
		// negative result means absent; an empty node gives ~0 = -1.
		while (low <= high) {
			mid = (low + high) >>> 1;
			diff = compareKey(key, off, len, mid);
			if (diff < 0)
				high = mid - 1;
			else if (diff > 0)
				low = mid + 1;
			else
				return mid;
		}
		// The last probe decides the insertion point: for keys [b, d] and key c, the probes end on
		// d with diff < 0, giving ~1.
		if (diff > 0)
			return ~(mid + 1);
		else
			return ~(mid);
	}
	private int compareKey(byte[] key, int off, int len, int index) {
		int keyOffset = getKeyOffset(index);
		int keyLength = getKeyLength(index);
		int length = len < keyLength ? len : keyLength;
		for (int i = 0; i < length; i++) {
			// Bytes compare as unsigned values, so 0x80 sorts after 0x7F.
			int diff = (key[off+i] & 0xFF) - (data[keyOffset+i] & 0xFF);
			if (diff != 0)
				return diff;
		}
		// When one key is a prefix of the other, the shorter one sorts first.
		return (len - keyLength);
	}
	/* 
	 * Key/Value Empty Space Offset, length
	 */
	private int getFreeSpace() {
		if (count == 0) {
			return (nodeLength-headerLength);
		} else {
			// This is the gap between the end of the count map slots and the lowest stored entry.
			return (getValueOffset(count-1)-(headerLength + (count * entryLength)));
		}
	}
	
	/* 
	 *  M a i n m e t h o d
	 */

	@Override
	public int size() {
		return nodeLength;
	}
	@Override
	public int getID() {
		return id;
	}
	@Override
	public void setID(int nodeID) {
		this.id = nodeID;
	}
	@Override
	public ByteVector getData() throws TQKException {
		if (change) {
			writeHeader();
		}
		return new ByteVector(data, 0, data.length);
	}
	@Override
	public void setData(byte[] data) throws TQKException {
		this.data = data;
		readHeader();
	}
	@Override
	public boolean getChanged() {
		return change;
	}
	@Override
	public void setChanged(boolean changed) {
		this.change = changed;
	}
	@Override
	public boolean isLeaf() {
		return leaf;
	}
	@Override
	public boolean isUnderflow() {
		// Underflow means roughly less than half the node is in use; for nodeLength 1024, that is
		// free space above 505.
		if ((nodeLength / 2 - headerLength) < getFreeSpace()) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int getCount() {
		return count;
	}
	@Override
	public int getLink() {
		return link;
	}
	@Override
	public void setLink(int link) {
		this.link = link;
		change = true;
	}
	@Override
	public byte[] getKey(int index) {
		// An out-of-range index gives null rather than an exception.
		if ((index < 0) || (index >= count))
			return null;
		int len = getKeyLength(index);
		int off = getKeyOffset(index);
		byte[] key = new byte[len];
		System.arraycopy(data, off, key, 0, len);
		return key;
	}
	@Override
	public byte[] getValue(int index) {
		if ((index < 0) || (index >= count))
			return null;
		int len = getValueLength(index);
		int off = getValueOffset(index);
		byte[] value = new byte[len];
		System.arraycopy(data, off, value, 0, len);
		return value;
	}
	@Override
	public int currentIndex(BTreeNode child) {//자식으로 부터 자신위치 찾기
		if (leaf) {
			return -1;
		}
		// An empty child has no key to search with, so its ID is looked up among the values.
		if (child.getCount() == 0) {
			for (int i=0; i<count; i++) {
				if (ByteArrayUtil.readInt(data, getValueOffset(i)) == child.getID()) {
					return i;
				}
			}
			return -1;
		}
		// The child's first key places it among the separators; -1 stands for the link child and i
		// for the child stored as value i, matching next.
		byte[] key = child.getKey(0);
		int index = search(key, 0, key.length);
		if (index < 0) {
			 index = ~index;
		}
		return index - 1;
	}
	@Override
	public int beforeSibling(int index, ByteVector v) {
		if (leaf) {
			return -1;
		}
		// index follows currentIndex, so -1 is the link child, which has no left sibling. For
		// index 0 the sibling is link, otherwise value index-1; key index, which separates the two
		// children, goes into v.
		if (index == -1) {
			return -1;
		} else if (index == 0) {
			byte[] ik = getKey(index);
			v.set(ik, 0, ik.length);
			return link;
		} else {
			byte[] ik = getKey(index);
			v.set(ik, 0, ik.length);
			return ByteArrayUtil.readInt(data, getValueOffset(index-1));
		}
	}
	@Override
	public int afterSibling(int index, ByteVector v) {
		if (leaf) {
			return -1;
		}
		// The last child has no right sibling; otherwise the sibling is value index+1 and key
		// index+1 is the separator, which also covers index -1.
		if (index == count-1) {
			return -1;
		} else {
			byte[] ik = getKey(index+1);
			v.set(ik, 0, ik.length);
			return ByteArrayUtil.readInt(data, getValueOffset(index+1));
		}
	}
	@Override
	public int next(byte[] key, int off, int len) {
		if (leaf) {
			return -1;
		}
		int index = search(key, off, len);
		if (index < 0)
			index = ~index;
		// A key equal to separator i is sent to the child left of it, so each separator acts as
		// the largest key of its left side; when every separator is at or above the key, link is
		// taken.
		if (index == 0) {
			return link;
		} else {
			return ByteArrayUtil.readInt(data, getValueOffset(index-1));
		}
	}
	@Override
	public int moreThan(byte[] key, int off, int len) throws TQKException {
		if (!leaf) {
			return -1;
		}
		int index = search(key, off, len);
		if (index < 0) {
			index = ~index;
		}
		// The result is the first entry whose key is not less than the key, or -1 when every key
		// is smaller.
		if (index == count) {
			return -1;
		} else {
			return index;
		}
	}
	@Override
	public int lessThan(byte[] key, int off, int len) throws TQKException {
		if (!leaf) {
			return -1;
		}
		int index = search(key, off, len);
		if (index < 0) {
			index = ~index;
		}
		// The insertion point minus one is the last entry strictly less than the key, or -1 when
		// there is none.
		return index - 1;
	}
	@Override
	public boolean isExist(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int findIndex(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index < 0) {
			index = ~index;
		}
		// This gives the same result as lessThan, without the leaf check.
		return index - 1;
	}
	@Override
	public byte[] find(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0) {
			int vLen = getValueLength(index);
			int vOff = getValueOffset(index);
			byte[] value = new byte[vLen];
			System.arraycopy(data, vOff, value, 0, vLen);
			return value;
		} else {
			return null;
		}
	}
	@Override
	public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		
		// The size is checked before the search, so an oversized entry throws even when its key
		// exists.
		if ((entryLimit) < (kLen + vLen + entryLength)) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		int index = search(key, kOff, kLen);
		if (index >= 0) {
			return update(key, kOff, kLen, value, vOff, vLen);
		} else {
			return insert(key, kOff, kLen, value, vOff, vLen);
		}
	}
	@Override
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		
		if ((entryLimit) < (kLen + vLen + entryLength)) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		int index = search(key, kOff, kLen);
		if (index >= 0) {
			// A positive shiftLen shrinks the value and a negative one grows it; for example, old
			// length 8 and new length 5 give 3, so the entries below move up 3 bytes.
			int shiftLen = getValueLength(index) - vLen;
			if (shiftLen == 0) {
				System.arraycopy(value, vOff, data, getValueOffset(index), vLen);
			} else {
				// Only growth needs free space; when there is not enough, it returns false with
				// nothing changed.
				if (getFreeSpace() < -shiftLen) {
					return false;
				}
				int start = getValueOffset(count-1);
				int end = getValueOffset(index);
				// Bytes from the lowest entry up to this entry's value move by shiftLen. The key
				// stays where it is, because value offset plus new length lands on its old offset.
				System.arraycopy(data, start, data, start+shiftLen, end-start);
				int insertPos = end + shiftLen;
				System.arraycopy(value, vOff, data, insertPos, vLen);
				// This entry and every one below it have moved, so their stored positions shift by
				// the same amount.
				for (int i=index; i<count; i++) {
					int offset = getValueOffset(i);
					writePosition(i, offset + shiftLen);
				}
				writeLength(index, vLen);
			}
			change = true;
			return true;
		} else {
			throw new TQKException("키가 존재하지 않습니다.");
		}
	}
	@Override
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		
		// The key must also fit as a separator, with a 4-byte child ID, in an internal node.
		if ((entryLimit) < (kLen + Math.max(vLen, 4) + entryLength)) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		int index = search(key, kOff, kLen);
		if (index >= 0) {
			throw new TQKException("키가 이미 존재합니다.");
		} else {
			// A node without room returns false with nothing changed.
			if (getFreeSpace() < (kLen + vLen + entryLength)) {
				return false;
			}
			index = ~index;
			
			// When the insertion point equals count, end works out to the lowest value offset, so
			// no bytes move and the new entry goes below all the others.
			int start = count == 0 ? nodeLength : getValueOffset(count-1);
			int end = count == 0 ? nodeLength : (getKeyOffset(index)+getKeyLength(index));
			int shiftLen = kLen + vLen;
			// Entries index..count-1 slide down by the new entry's size, opening a gap just below
			// entry index-1, or below the array end.
			System.arraycopy(data, start, data, start-shiftLen, end-start);
			int insertPos = end - shiftLen;
			System.arraycopy(value, vOff, data, insertPos, vLen);
			System.arraycopy(key, kOff, data, insertPos+vLen, kLen);
			// Positions are fixed before the map slots shift, while the slot numbers still match
			// the entries.
			for (int i=index; i<count; i++) {
				int offset = getValueOffset(i);
				writePosition(i, offset-shiftLen);
			}
			start = getEntryOff(index);
			end = getEntryOff(count);
			// Slots from index up move one slot (4 bytes) higher, freeing slot index for the new
			// entry.
			System.arraycopy(data, start, data, start+entryLength, end-start);
			writeEntry(index, insertPos, vLen);
			count++;
			change = true;
			return true;
		}
	}
	@Override
	public boolean checkInsert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		
		// An existing key counts as success, and its value is left as it is.
		if (isExist(key, kOff, kLen)) {
			return true;
		} else {
			return insert(key, kOff, kLen, value, vOff, vLen);
		}
	}
	@Override
	public boolean delete(int index) throws TQKException {
		// There is no bounds check here, so index must be below count.
		int start = getValueOffset(count-1);
		int end = getValueOffset(index);
		int delLen = getValueLength(index) + getKeyLength(index);
		// Entries below the deleted one slide up by its key+value size, covering its bytes.
		System.arraycopy(data, start, data, start+delLen, end-start);
		for (int i=index+1; i<count; i++) {
			int offset = getValueOffset(i);
			writePosition(i, offset + delLen);
		}
		int startInfo = getEntryOff(index+1);
		int endInfo = getEntryOff(count);
		// Slots after index shift down one slot, over the deleted one.
		System.arraycopy(data, startInfo, data, startInfo-entryLength, endInfo-startInfo);
		count--;
		change = true;
		return true;
	}
	@Override
	public boolean delete(byte[] key, int off, int len) throws TQKException {
		
		int index = search(key, off, len);
		if (index < 0) {
			return false;
		} else {
			if (delete(index)) {
				change = true;
				return true;
			} else {
				return false;
			}
		}
	}
	@Override
	public boolean changeNodeKey(byte[] key, int kOff, int kLen, byte[] newKey, int newOff, int newLen) throws TQKException {
		if (leaf) {
			return false;
		}
		int index = search(key, kOff, kLen);
		if (index < 0) {
			throw new TQKException("키가 존재하지 않습니다.");
		} else {
			// The exact match means kLen equals the stored key length; a positive shiftLen shrinks
			// the key.
			int shiftLen = kLen - newLen;
			if (shiftLen == 0) {
				System.arraycopy(newKey, newOff, data, getKeyOffset(index), newLen);
			} else {
				if (getFreeSpace() < -shiftLen) {
					return false;
				}
				int start = getValueOffset(count-1);
				int end = getKeyOffset(index);
				// The key's end stays fixed against the entry above, so this entry's value and
				// every lower entry move by shiftLen.
				System.arraycopy(data, start, data, start+shiftLen, end-start);
				int insertPos = end + shiftLen;
				System.arraycopy(newKey, newOff, data, insertPos, newLen);
				for (int i=index; i<count; i++) {
					int offset = getValueOffset(i);
					writePosition(i, offset + shiftLen);
				}
			}
		}
		this.change = true;
		return true;
	}
	@Override
	public boolean rotateLeft(byte[] key, int kOff, int kLen, byte[] value, int vOff,
			int vLen, BTreeNode node, ByteVector v) throws TQKException {
		if (!leaf) {
			return false;
		}
		BTreeNodeVariable left = (BTreeNodeVariable)node;
		int index = search(key, kOff, kLen);
		index = ~index;
		// Insertion point 0 means the new key is smaller than every key here, so it goes straight
		// into the left node and becomes the separator in v.
		if (index == 0) {
			int free = left.getFreeSpace();
			int move = entryLength + kLen + vLen;
			if (free < move) {
				return false;
			}
			v.set(key, kOff, kLen);
			left.add(key, kOff, kLen, value, vOff, vLen);
		} else {
			int free = left.getFreeSpace();
			byte[] moveKey = getKey(0);
			int move = entryLength + moveKey.length + getValueLength(0);
			if (free < move) {
				return false;
			}
			// Otherwise entry 0 moves left and becomes the separator. Both room checks pass before
			// anything moves, and this node's check counts the bytes that entry 0 frees.
			if ((getFreeSpace() + move) < (entryLength + kLen + vLen)) {
				return false;
			}
			v.set(moveKey, 0, moveKey.length);
			leftMove(1, left);
			add(key, kOff, kLen, value, vOff, vLen);
		}
		change = true;
		left.change = true;
		return true;
	}
	@Override
	public boolean rotateRight(byte[] key, int kOff, int kLen, byte[] value, int vOff,
			int vLen, BTreeNode node, ByteVector v) throws TQKException {
		if (!leaf) {
			return false;
		}
		BTreeNodeVariable right = (BTreeNodeVariable)node;
		int index = search(key, kOff, kLen);
		index = ~index;
		// A new key beyond every key here goes into the right node, and this node's last key stays
		// the separator.
		if (index == count) {
			int free = right.getFreeSpace();
			int move = entryLength + kLen + vLen;
			if (free < move) {
				return false;
			}
			byte[] moveKey = getKey(count-1);
			v.set(moveKey, 0, moveKey.length);
			right.add(key, kOff, kLen, value, vOff, vLen);
		} else {
			int free = right.getFreeSpace();
			int move = entryLength + getKeyLength(count-1) + getValueLength(count-1);
			if (free < move) {
				return false;
			}
			if ((getFreeSpace() + move) < (entryLength + kLen + vLen)) {
				return false;
			}
			// Otherwise the last entry moves right and the new key is added here; the separator is
			// read after add, since the new key may now be last.
			rightMove(count-1, right);
			add(key, kOff, kLen, value, vOff, vLen);
			byte[] moveKey = getKey(count-1);
			v.set(moveKey, 0, moveKey.length);
		}
		change = true;
		right.change = true;
		return true;
	}
	@Override
	public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode node, ByteVector v) throws TQKException {
		BTreeNodeVariable right = (BTreeNodeVariable)node;
		int index = search(key, kOff, kLen);
		index = ~index;
		// With i 5 of count 10, a leaf moves entries 5..9. An internal node moves 6..9, passes key
		// 5 up through v and gives its child to the right node's link.
		int i = splitIndex(index, kLen + vLen + entryLength);
		// The left side keeps entries 0..i-1, and the new key goes to whichever side splitIndex
		// counted it on.
		if (leaf) {
			rightMove(i, right);
			if (i < index) {
				right.add(key, kOff, kLen, value, vOff, vLen);
			} else {
				add(key, kOff, kLen, value, vOff, vLen);
			}
			// The left node's last key becomes the separator, matching next, which sends equal
			// keys left.
			byte[] find = getKey(count-1);
			v.set(find, 0, find.length);
			// right takes over this leaf's old next link and this leaf now points to right, so the
			// leaf chain stays intact.
			right.setLink(this.getLink());
			this.setLink(node.getID());
		} else {
			rightMove(i+1, right);
			byte[] vb = getValue(i);
			right.setLink(ByteArrayUtil.readInt(vb, 0));
			byte[] kb = getKey(i);
			v.set(kb, 0, kb.length);
			// After rightMove, i is the last entry here, so delete(i) moves no key/value bytes.
			delete(i);
			if (i < index) {
				right.add(key, kOff, kLen, value, vOff, vLen);
			} else {
				add(key, kOff, kLen, value, vOff, vLen);
			}
		}
		change = true;
		right.change = true;
		return true;
	}
	/**
	 * Bytes that entries 0..n-1 take, data and map slots.
	 */
	private int usedBytes(int n) {
		// For example, nodeLength 100 with entries of 10 and 6 bytes puts entry 1's value at 84,
		// so usedBytes(2) = 16 + 8 = 24.
		return (n == 0) ? 0 : nodeLength - getValueOffset(n-1) + n * entryLength;
	}
	/**
	 * Split point whose fuller side, with the new entry counted where split puts it, is the
	 * smallest, so both sides fit however much entry lengths differ. Entries from i go right; an
	 * internal split hands entry i up instead.
	 */
	private int splitIndex(int index, int newLength) {
		int best = 0;
		int bestSize = Integer.MAX_VALUE;
		// Take 4 leaf entries of 20 bytes each and a 20-byte new entry at index 4: i=2 gives sides
		// of 40 and 60, and i=3 gives 60 and 40, so the strict < keeps 2. An empty node returns 0.
		for (int i=0; i<count; i++) {
			int left = usedBytes(i) + ((index <= i) ? newLength : 0);
			int right = usedBytes(count) - usedBytes(leaf ? i : i+1) + ((i < index) ? newLength : 0);
			if (Math.max(left, right) < bestSize) {
				best = i;
				bestSize = Math.max(left, right);
			}
		}
		return best;
	}
	@Override
	public boolean merge(BTreeNode node, ByteVector v) throws TQKException {
		BTreeNodeVariable right = (BTreeNodeVariable)node;
		int free = getFreeSpace();
		// nodeLength minus free space is the right node's header, map and data. For an internal
		// node, room is also counted for the parent separator with a 4-byte child ID and its slot.
		int rightUsed = leaf ? right.nodeLength - right.getFreeSpace() : right.nodeLength - right.getFreeSpace()+entryLength+v.len+entryLength;
		if (free < rightUsed) {
			return false;
		} else {
			if (leaf) {
				if (right.count > 0)
					right.leftMove(right.count, this);
				// The merged leaf takes over right's next link, which drops right from the chain.
				this.setLink(right.link);
			} else {
				// The separator comes down with right's link as its child ID, so right's leftmost
				// child follows it in order.
				byte[] value = ByteArrayUtil.intToByte(right.getLink());
				this.add(v.array, v.off, v.len, value, 0, value.length);
				if (right.count > 0)
					right.leftMove(right.count, this);
			}
		}
		change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		// An oversized key is cut to its leading bytes, so the entry fills exactly entryLimit.
		if ((entryLimit) < (kLen + vLen + entryLength)) {
			kLen = (entryLimit) - vLen - entryLength;
		}
		if (getFreeSpace() < (kLen + vLen + entryLength)) {
			return false;
		}
		
		// There is no search: the entry goes below all the others, so search order holds only if
		// the key sorts after every existing key.
		int pos = count == 0 ? nodeLength : getValueOffset(count-1);
		pos -= (kLen + vLen);
		System.arraycopy(value, vOff, data, pos, vLen);
		System.arraycopy(key, kOff, data, pos+vLen, kLen);
		writeEntry(count, pos, vLen);
		count++;
		change = true;
		return true;
	}
	public void leftMove(int index, BTreeNodeVariable node) throws TQKException {//칼럼 이동(데이터, 엔트리)
		// Moves entries 0..index-1 to the end of node; with count above zero, index must be at
		// least 1. Their bytes run from entry index-1's value to the array end.
		int start = (count == 0) ? (nodeLength) : (getValueOffset(index-1));
		int end = data.length;
		int limit = (count == 0) ? (nodeLength) : (getValueOffset(count-1));
		int len = end - start;
		// node.getData() also writes node's header first if node is marked changed.
		byte[] nData = node.getData().array;
		int nStart = (node.count == 0) ? (node.nodeLength) : (node.getValueOffset(node.count-1));
		// The block lands just below node's lowest entry; the remaining entries here then slide up
		// by len to fill the array end.
		System.arraycopy(this.data, start, nData, nStart-len, len);//데이터 이동
		System.arraycopy(this.data, limit, this.data, limit+len, start-limit);//데이터 이동
		int startInfo = getEntryOff(0);
		int endInfo = getEntryOff(index);
		int lenInfo = endInfo - startInfo;
		int nStartInfo = node.getEntryOff(node.count);
		System.arraycopy(this.data, startInfo, nData, nStartInfo, lenInfo);//엔트리 이동
		// The moved slots are appended at node's slot count, and the remaining slots move to the
		// front.
		System.arraycopy(this.data, endInfo, this.data, startInfo, getEntryOff(this.count)-endInfo);//엔트리 이동
		for (int i=0; i<count-index; i++) {
			int offset = getValueOffset(i);
			writePosition(i, offset + len);//포지션 변경
		}
		// Offsets are rebased from the array end to below nStart: with nodeLength 100, nStart 70
		// and a moved entry at 90, the entry lands at 90 - 100 + 70 = 60.
		for (int i=node.count; i<node.count+index; i++) {
			int offset = node.getValueOffset(i);
			node.writePosition(i, offset - node.nodeLength + nStart);//포지션 변경
		}
		// Counts change last, because the loops above index slots by the old counts; the change
		// flags are left to the callers.
		node.count += index;//카운트 변경
		count -= index;//카운트 변경
	}
	public void rightMove(int index, BTreeNodeVariable node) throws TQKException {//칼럼 이동(데이터, 엔트리)
		// Moves entries index..count-1 to the front of node, ahead of node's own entries.
		int start = (count == 0) ? (nodeLength) : (getValueOffset(count-1));
		int end = (count == 0) ? (nodeLength) : (getKeyOffset(index)+getKeyLength(index));
		int len = end - start;
		byte[] nData = node.getData().array;
		int nStart = (node.count == 0) ? (node.nodeLength) : (node.getValueOffset(node.count-1));
		int nEnd = nData.length;
		int nLen = nEnd - nStart;
		// node's existing bytes move down by len, and the moved block takes the top of node's
		// array.
		System.arraycopy(nData, nStart, nData, nStart-len, nLen);//데이터 이동
		System.arraycopy(this.data, start, nData, node.nodeLength-len, len);//데이터 이동
		int startInfo = getEntryOff(index);
		int endInfo = getEntryOff(count);
		int lenInfo = endInfo - startInfo;
		int nStartInfo = node.getEntryOff(0);
		int nEndInfo = node.getEntryOff(node.count);
		int nLenInfo = nEndInfo - nStartInfo;
		// node's slots move up by the number of entries moved, freeing the low slots for the
		// copied ones.
		System.arraycopy(nData, nStartInfo, nData, nStartInfo+lenInfo, nLenInfo);//엔트리
		System.arraycopy(this.data, startInfo, nData, nStartInfo, lenInfo);//엔트리 이동
		int moveCount = count-index;
		// The copied positions still hold this node's offsets, and adding nodeLength - end lifts
		// them; for example, with end 80 in a 100-byte node, offset 70 becomes 90.
		for (int i=0; i<moveCount; i++) {
			int offset = node.getValueOffset(i);
			node.writePosition(i, offset + (nodeLength - end));//포지션 변경
		}
		// node's old entries have moved down by len.
		for (int i=moveCount; i<node.count+moveCount; i++) {
			int offset = node.getValueOffset(i);
			node.writePosition(i, offset - len);//포지션 변경
		}
		node.count += moveCount;//카운트 변경
		count -= moveCount;//카운트 변경
	}
}
