/*
 * Stores one B-tree page in a byte array: a 9-byte header (leaf flag, count, link, value length),
 * then a table of fixed-size slots, each holding a 2-byte key offset and a value, while key bytes
 * are packed downward from the page end so key 0 sits highest. Free space is the gap between the
 * slot table and the lowest key. Entries stay sorted by unsigned byte order, and search, a binary
 * search over the slots, underlies lookups, inserts, deletes and navigation. In internal nodes,
 * link is the child for keys up to key 0 and each slot's 4-byte value is the child for keys above
 * its key; in leaves, link chains to the next leaf. An insert that does not fit returns false so
 * the caller can try rotateLeft, rotateRight or split with a sibling, and merge and the move
 * helpers shift whole ranges between nodes.
 */
package com.midetix.common.btree;

import com.midetix.common.TQKException;
import com.midetix.common.util.array.ByteArrayUtil;
import com.midetix.common.util.vector.ByteVector;

/**
 * 가변 길이의 키를 사용하는 B트리에서 사용할 Node 객체
 *
 * <br><br>key는 가변길이, value는 고정길이로 저장
 */
public class BTreeNodeVariableKey implements BTreeNode {
	
	//노드의 정보가 저장된 바이트 배열에서 실제 데이터가 저장된 부분까지에 옵셋
	private final int headerLength = 1 + 2 + 4 + 2;
	
	/*노드데이터*/
	private byte[] data;
	//리프 유무
	private boolean leaf;
	//엔트리 갯수
	private int count;
	//리프는 다음 노드 링크, 내부 노드는 첫 번째 자식 포인터
	private int link;
	//노드의 ID
	private int id;
	//현재 노드에 변경이 일어났는지
	private boolean change;
	//현재 노드에서 사용하는 총 길이
	private int nodeLength;
	
	//트리에서 관리하는 value의 길이
	private int valueLength;
	//트리를 구성하는 노드에서 key 위치 정보로 사용할 크기
	private final int keyPosLength = 2;
	//하나의 키가 차지하는 위치 정보와 value의 길이
	private int entryLength;
	//하나의 키가 차지할 수 있는 최대 길이
	private int entryLimit;
	
	public BTreeNodeVariableKey(int nodeID, int pageSize, int valueLength, byte[] buf) throws TQKException {
		if (pageSize < MIN_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		}
		if (pageSize > MAX_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		}
		this.id = nodeID;
		this.nodeLength = pageSize;
		this.valueLength = valueLength;
		// setData overwrites valueLength with the value stored in the header, so entryLength below
		// follows the stored layout; change stays false, so getData does not rewrite the loaded
		// header until something modifies the node.
		this.setData(buf);
		this.entryLength = keyPosLength + this.valueLength;
		// entryLimit is a third of the usable page, so any three entries within the limit fit
		// together; a 1024-byte page gives (1024 - 9) / 3 = 338 bytes.
		entryLimit = (pageSize - headerLength) / 3;
	}
	
	/**
	 * Builds an empty node on a zeroed page with no link (-1); change is set so the first getData
	 * writes the header.
	 */
	public BTreeNodeVariableKey(int id, int pageSize, int valueLength, boolean isLeaf) throws TQKException {
		if (pageSize < MIN_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		}
		if (pageSize > MAX_SIZE) {
			throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		}
		this.id = id;
		this.nodeLength = pageSize;
		this.valueLength = valueLength;
		this.leaf = isLeaf;
		data = new byte[nodeLength];
		link = -1;
		count = 0;
		entryLength = keyPosLength + valueLength;
		entryLimit = (pageSize - headerLength) / 3;
		change = true;
	}

	/**
	 * 바이트 배열에서 헤더를 읽어서 각 필드에 값을 변경
	 */
	private void readHeader() throws TQKException {
		// Header layout: byte 0 is the leaf flag, bytes 1-2 the count, bytes 3-6 the link and
		// bytes 7-8 the value length, 9 bytes in all, matching headerLength.
		leaf = ByteArrayUtil.readBoolean(data, 0);
		count = ByteArrayUtil.readShort(data, 1);
		link = ByteArrayUtil.readInt(data, 3);
		valueLength = ByteArrayUtil.readShort(data, 7);
	}
	
	/**
	 * 각 필드의 값을 바이트 배열의 헤더 부분에 저장
	 */
	private void writeHeader() {
		ByteArrayUtil.writeBoolean(data, 0, leaf);
		ByteArrayUtil.writeShort(data, 1, count);
		ByteArrayUtil.writeInt(data, 3, link);
		ByteArrayUtil.writeShort(data, 7, valueLength);
	}
	
	/**
	 * 키를 저장한 위치를 기록
	 * @param idx
	 * @param pos
	 */
	private void writeKeyPosition(int idx, int pos) {
		// Slot idx starts at headerLength + idx * entryLength; its first two bytes hold the key's
		// start offset, and the value follows.
		ByteArrayUtil.writeShort(data, headerLength + entryLength * idx, pos);
	}

	/**
	 * 키가 저장된 위치를 알려 줌
	 * @param idx
	 * @return
	 */
	private int getKeyOffset(int idx) {
		return ByteArrayUtil.readShort(data, getEntryOff(idx)); 
	}

	/**
	 * 키가 차지하고 있는 길이를 알려 줌
	 * @param idx
	 * @return
	 */
	private int getKeyLength(int idx) {
		// Key idx ends where key idx-1 starts, and key 0 ends at the array end; with key 0 at 90
		// and key 1 at 85 in a 100-byte page, the lengths are 10 and 5. So getKeyOffset(idx) +
		// getKeyLength(idx) equals the start of key idx-1, or the page end, even when idx equals
		// count.
		int noff = (idx == 0) ? data.length : getKeyOffset(idx - 1); 
		return noff - getKeyOffset(idx);
	}

	/**
	 * 키의 위치를 저장할 때 사용하는 구조 헤더 바로 다음부터 시작
	 * @param idx
	 * @return
	 */
	private int getEntryOff(int idx) {
		return headerLength + (idx * entryLength);
	}
	
	/**
	 * 키를 이진 탐색하여 찾은 위치를 반환
	 * <li>못찾은 경우 (-(삽입위치 + 1))를 반환</li>
	 * @param key
	 * @param off
	 * @param len
	 * @return
	 */
	private int search(byte[] key, int off, int len) {
		// A miss encodes the insertion point p as ~p = -(p+1), which callers turn back with
		// -(index+1).
		int low = 0;
		int mid = 0;
		int high = count - 1;
		int diff = 0;
		while (low <= high) {
			mid = (low + high) >>> 1;
			diff = compareKey(key, off, len, mid);
			if (diff < 0) {
				high = mid - 1;
			} else if (diff > 0) {
				low = mid + 1;
			} else {
				return mid;
			}
		}
		// After a miss, mid is the last probed slot: if the key was greater, the insertion point
		// is mid+1, otherwise mid; with count 0 the loop never runs and ~0 = -1 is returned.
		if (diff > 0) {
			return ~(mid + 1);
		}
		return ~mid;
	}
	
	/**
	 * 입력한 키와 저장한 위치에 기록해 놓은 키를 비교
	 * <li>두 키중 짧은 크기에 맞춰 각각의 바이트를 비교한다.</li>
	 * <li>크기가 같다면 위치기록한 키의 길이를 입력한 키의 길이에서 빼서 사용</li>
	 * <li>리턴값이 음수면 입력한 키가 더 작고, 양수면 반대이고, 0이면 크기가 같다.</li>
	 * @param key
	 * @param off
	 * @param len
	 * @param idx
	 * @return
	 */
	private int compareKey(byte[] key, int off, int len, int idx) {
		int koff = getKeyOffset(idx);
		int klen = getKeyLength(idx);
		// Bytes are compared unsigned over the common prefix; if that prefix is equal, the shorter
		// key is smaller, so "ab" against a stored "abc" gives 2 - 3 = -1.
		int size = (len < klen) ? len : klen;
		int result = 0;
		for (int i = 0; i < size; i++) {
			result = (key[off + i] & 0xFF) - (data[koff + i] & 0xFF);
			if (result != 0) {
				return result;
			}
		}
		return len - klen;
	}

	/**
	 * 추가 가능한 공간의 크기를 리턴
	 * @return
	 */
	private int getFreeSpace() {
		// Example: a 1024-byte page with 2 slots of 6 bytes and the lowest key at 1000 has 1000 -
		// (9 + 12) = 979 free bytes.
		if (count == 0) {
			return (nodeLength - headerLength);
		}
		return getKeyOffset(count - 1) - (headerLength + count * entryLength);
	}
	
	/**
	 * 입력한 인덱스 미만의 데이터를 좌측의 노드로 이동
	 * @param index
	 * @param leftNode
	 * @throws TQKException
	 */
	public void leftMove(int index, BTreeNodeVariableKey leftNode) throws TQKException {
		// Moves entries 0..index-1 to the end of leftNode, relying on it having this node's page
		// size and slot size. Their key bytes span [keyOffset(index-1), nodeLength) and are copied
		// just below leftNode's lowest key; this node's remaining keys then slide up by len to the
		// page end.
		int sOff = (count == 0) ? nodeLength : getKeyOffset(index - 1);
		int eOff = nodeLength;
		int cOff = (count == 0) ? nodeLength : getKeyOffset(count - 1);
		int len = eOff - sOff;
		byte[] nData = leftNode.getData().array;
		int nStartOffset = (leftNode.count == 0) ? leftNode.nodeLength : leftNode.getKeyOffset(leftNode.count - 1);
		
		System.arraycopy(data, sOff, nData, nStartOffset - len, len);
		System.arraycopy(data, cOff, data, cOff + len, sOff - cOff);
		
		sOff = getEntryOff(0);
		eOff = getEntryOff(index);
		int infoLen = eOff - sOff;
		// nlen is leftNode's slot table size, so the moved slots land right after its last slot.
		int nlen = leftNode.getEntryOff(leftNode.count) - sOff;
		System.arraycopy(data, sOff, nData, sOff + nlen, infoLen);
		// The remaining slots slide down to slot 0; their key offsets are corrected by the loop
		// below, which adds len.
		System.arraycopy(data, eOff, data, sOff, getEntryOff(count) - eOff);
		
		for (int i = 0; i < count - index; i++) {
			eOff = getKeyOffset(i);
			writeKeyPosition(i, eOff + len);
		}
		
		// Moved keys keep their distance from the page end, now measured from leftNode's old
		// lowest key: with nodeLength 100, nStartOffset 60 and a key at 90, the new offset is 90 -
		// 100 + 60 = 50.
		for (int i = leftNode.count; i < leftNode.count + index; i++) {
			eOff = leftNode.getKeyOffset(i);
			leftNode.writeKeyPosition(i, eOff - nodeLength + nStartOffset);
		}
		// Counts change only here because the loops above use the old counts; change is left to
		// the callers.
		leftNode.count = leftNode.count + index;
		count = count - index;
	}

	/**
	 * 입력한 인덱스 이상의 데이터를 우측 노드로 이동
	 * @param index
	 * @param rightNode
	 * @throws TQKException
	 */
	public void rightMove(int index, BTreeNodeVariableKey rightNode) throws TQKException {
		// Moves entries index..count-1 to the front of rightNode, because they are smaller than
		// all of its keys. len is the byte span of those keys, from the lowest key up to the end
		// of key index.
		int sOff = (count == 0) ? nodeLength : getKeyOffset(count - 1);
		int eOff = (count == 0) ? nodeLength : getKeyOffset(index) + getKeyLength(index);
		int len = eOff - sOff;
		
		byte[] nData = rightNode.getData().array;
		int nsOff = (rightNode.count == 0) ? nodeLength : rightNode.getKeyOffset(rightNode.count - 1);
		int neOff = nodeLength;
		int nlen = neOff - nsOff;
		
		// rightNode's keys slide down by len so the moved keys can take the top of its page, where
		// the smallest keys belong.
		System.arraycopy(nData, nsOff, nData, nsOff - len, nlen);
		System.arraycopy(data, sOff, nData, nodeLength - len, len);
		
		int sInfo = getEntryOff(index);
		int eInfo = getEntryOff(count);
		int infoLen = eInfo - sInfo;
		neOff = rightNode.getEntryOff(0);
		nlen = rightNode.getEntryOff(rightNode.count) - neOff;
		
		// rightNode's slots shift right by the number of moved slots, and the moved slots fill
		// positions 0..move-1.
		System.arraycopy(nData, neOff, nData, neOff + infoLen, nlen);
		System.arraycopy(data, sInfo, nData, neOff, infoLen);
		
		int move = count - index;
		// Offsets are rebased: moved keys shift so that eOff maps to the page end, and the old
		// keys drop by len. With nodeLength 100, eOff 70 and len 20, a moved key at 60 becomes 90,
		// and an old key at 90 becomes 70.
		for (int i = 0; i < move; i++) {
			int offset = rightNode.getKeyOffset(i);
			rightNode.writeKeyPosition(i, offset + nodeLength - eOff);
		}
		
		for (int i = move; i < rightNode.count + move; i++) {
			int offset = rightNode.getKeyOffset(i);
			rightNode.writeKeyPosition(i, offset - len);
		}
		rightNode.count = rightNode.count + move;
		count = count - move;
	}
	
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
		if (this.change) {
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
	public void setChanged(boolean change) {
		this.change = change;
	}

	@Override
	public boolean isLeaf() {
		return leaf;
	}

	@Override
	public boolean isUnderflow() {
		// With a 1024-byte page, the node underflows once more than 512 - 9 = 503 bytes are free.
		if ((nodeLength / 2) - headerLength < getFreeSpace()) {
			return true;
		}
		return false;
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
		if (index < 0 || index >= count) {
			return null;
		}
		int len = getKeyLength(index);
		int off = getKeyOffset(index);
		byte[] ret = new byte[len];
		System.arraycopy(data, off, ret, 0, len);
		return ret;
	}

	@Override
	public byte[] getValue(int index) {
		if (index < 0 || index >= count) {
			return null;
		}
		int off = getEntryOff(index) + keyPosLength;
		byte[] ret = new byte[valueLength];
		System.arraycopy(data, off, ret, 0, valueLength);
		return ret;
	}
	
	@Override
	public int currentIndex(BTreeNode child) {
		// Returns the slot whose child pointer leads to child, or -1 when child is the link child;
		// a leaf always answers -1.
		if (leaf) {
			return -1;
		}
		// An empty child has no key to search with, so its ID is looked up among the values.
		if (child.getCount() == 0) {
			for (int i = 0; i < count; i++) {
				if (ByteArrayUtil.readInt(data, getEntryOff(i) + keyPosLength) == child.getID()) {
					return i;
				}
			}
			// A child held in link is not among the slot values, so it also ends with -1, the same
			// answer as the link convention below.
			return -1;
		}
		// The child's first key lies above key index-1 and at or below key index, so the covering
		// pointer is slot index-1, with -1 meaning link; this matches next, which routes a key
		// equal to a separator to the left.
		byte[] key = child.getKey(0);
		int index = search(key, 0, key.length);
		if (index < 0) {
			index = -(index + 1);
		}
		return index - 1;
	}

	@Override
	public int beforeSibling(int index, ByteVector v) {
		if (leaf) {
			return -1;
		}
		// index -1 is the link child, which has no left sibling; otherwise v gets key index, and
		// the sibling is link for index 0 or else slot index-1's child.
		if (index == -1) {
			return -1;
		}
		if (index == 0) {
			byte[] ik = getKey(index);
			v.set(ik, 0, ik.length);
			return link;
		}
		else {
			byte[] ik = getKey(index);
			v.set(ik, 0, ik.length);
			return ByteArrayUtil.readInt(data, getEntryOff(index - 1) + keyPosLength);
		}
	}

	@Override
	public int afterSibling(int index, ByteVector v) {
		if (leaf) {
			return -1;
		}
		// The last slot's child has no right sibling; otherwise v gets key index+1 and that slot's
		// child is returned, so index -1 (the link child) yields slot 0's child.
		if (index == count - 1) {
			return -1;
		}
		else {
			byte[] ik = getKey(index + 1);
			v.set(ik, 0, ik.length);
			return ByteArrayUtil.readInt(data, getEntryOff(index + 1) + keyPosLength);
		}
	}

	@Override
	public int next(byte[] key, int off, int len) {
		if (leaf) {
			return -1;
		}
		// A key at or below key 0 goes to link; any other key goes to the child of the last slot
		// whose key is strictly below it. With keys 10 and 20, the key 10 goes to link, 15 and 20
		// go to slot 0's child, and 21 goes to slot 1's child.
		int index = search(key, off, len);
		if (index < 0) {
			index = -(index + 1);
		}
		if (index == 0) {
			return link;
		}
		else {
			return ByteArrayUtil.readInt(data, getEntryOff(index - 1) + keyPosLength);
		}
	}

	@Override
	public int moreThan(byte[] key, int off, int len) throws TQKException {
		if (!leaf) {
			return -1;
		}
		// Gives the index of the first key at or above the given one, or -1 when every key is
		// smaller.
		int index = search(key, off, len);
		if (index < 0) {
			index = -(index + 1);
		}
		if (index == count) {
			return -1;
		}
		return index;
	}

	@Override
	public int lessThan(byte[] key, int off, int len) throws TQKException {
		if (!leaf) {
			return -1;
		}
		// Gives the index of the last key strictly below the given one, or -1 if there is none; an
		// exact match at i gives i-1.
		int index = search(key, off, len);
		if (index < 0) {
			index = -(index + 1);
		}
		if (index == 0) {
			return -1;
		}
		return index - 1;
	}

	@Override
	public boolean isExist(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public int findIndex(byte[] key, int off, int len) {
		// Uses the same rule as currentIndex: the last slot whose key is strictly below the given
		// key, with -1 meaning none.
		int index = search(key, off, len);
		if (index < 0) {
			index = -(index + 1);
		}
		return index - 1;
	}

	@Override
	public byte[] find(byte[] key, int off, int len) {
		int index = search(key, off, len);
		if (index >= 0) {
			int vOff = getEntryOff(index) + keyPosLength;
			byte[] ret = new byte[valueLength];
			System.arraycopy(data, vOff, ret, 0, valueLength);
			return ret;
		}
		return null;
	}

	@Override
	public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		if (valueLength != vLen) {
			throw new TQKException("값의 크기가 틀립니다.");
		}
		else if (entryLimit < kLen + vLen + keyPosLength) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		
		// An existing key only gets its value rewritten; a new key goes through insert, which
		// returns false when the page is full.
		int index = search(key, kOff, kLen);
		if (index >= 0) {
			return update(key, kOff, kLen, value, vOff, vLen);
		}
		
		return insert(key, kOff, kLen, value, vOff, vLen);
	}

	@Override
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		if (valueLength != vLen) {
			throw new TQKException("값의 크기가 틀립니다.");
		}
		else if (entryLimit < kLen + vLen + keyPosLength) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		
		int index = search(key, kOff, kLen);
		if (index < 0) {
			throw new TQKException("키가 존재하지 않습니다.");
		}
		
		// Only the value bytes in the slot change; the key and its offset stay.
		System.arraycopy(value, vOff, data, getEntryOff(index) + keyPosLength, valueLength);
		change = true;
		return true;
	}

	@Override
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		if (valueLength != vLen) {
			throw new TQKException("값의 크기가 틀립니다.");
		}
		// The key must also fit as a separator, with a 4-byte child ID, in an internal node.
		else if (entryLimit < kLen + Math.max(vLen, 4) + keyPosLength) {
			throw new TQKException("엔트리 크기가 너무 큽니다.");
		}
		
		int index = search(key, kOff, kLen);
		if (index >= 0) {
			throw new TQKException("키가 이미 존재합니다.");
		}
		
		// A full page returns false rather than throwing, so the caller can rotate or split; the
		// space needed is the key bytes plus one slot.
		if (getFreeSpace() < kLen + vLen + keyPosLength) {
			return false;
		}

		// The key is known to be absent here, so ~p is turned back into the insertion point p.
		index = -index - 1;
		
		// Keys from index onward, which sit at lower addresses, slide down by kLen, and the new
		// key takes the freed bytes just below key index-1. Example: with key 0 at 90..100 and key
		// 1 at 85..90, a 3-byte key at index 1 moves key 1 to 82..87 and fills 87..90.
		int sOff = (count == 0) ? nodeLength : getKeyOffset(count - 1);
		int eOff = (count == 0) ? nodeLength : getKeyOffset(index) + getKeyLength(index);
		System.arraycopy(data, sOff, data, sOff - kLen, eOff - sOff);
		
		int offset = eOff - kLen;
		System.arraycopy(key, kOff, data, offset, kLen);
		
		// Offsets are fixed before the slot table shifts, while slot i still describes key i.
		for (int i = index; i < count; i++) {
			eOff = getKeyOffset(i);
			writeKeyPosition(i, eOff - kLen);
		}
		
		sOff = getEntryOff(index);
		eOff = getEntryOff(count);
		// Slots index..count-1 move up one place to open slot index for the new offset and value.
		System.arraycopy(data, sOff, data, sOff + entryLength, eOff - sOff);
		
		writeKeyPosition(index, offset);
		
		System.arraycopy(value, vOff, data, sOff + keyPosLength, vLen);
		count += 1;
		change = true;
		return true;
	}

	@Override
	public boolean checkInsert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		// An existing key counts as success, and its value is left unchanged.
		if (isExist(key, kOff, kLen)) {
			return true;
		}
		return insert(key, kOff, kLen, value, vOff, vLen);
	}

	@Override
	public boolean delete(int index) throws TQKException {
		// Expects 0 <= index < count. Keys below the deleted one slide up by its length to close
		// the gap, their offsets grow by that length, and the slots after index move down one
		// place.
		int sOff = getKeyOffset(count - 1);
		int eOff = getKeyOffset(index);
		int delLen = getKeyLength(index);
		System.arraycopy(data, sOff, data, sOff + delLen, eOff - sOff);
		
		for (int i = index + 1; i < count; i++) {
			eOff = getKeyOffset(i);
			writeKeyPosition(i, eOff + delLen);
		}
		int endOffset = getEntryOff(count);
		sOff = getEntryOff(index + 1);
		System.arraycopy(data, sOff, data, sOff - entryLength, endOffset - sOff);
		
		count -= 1;
		change = true;
		return true;
	}

	@Override
	public boolean delete(byte[] key, int off, int len) throws TQKException {
		int index = search(key, off, len);
		if (index < 0) {
			return false;
		}

		if (delete(index)) {
			change = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean changeNodeKey(byte[] key, int kOff, int kLen, byte[] newKey, int newOff, int newLen)
			throws TQKException {
		if (leaf) {
			return false;
		}
		
		int index = search(key, kOff, kLen);
		if (index < 0) {
			throw new TQKException("키가 존재하지 않습니다.");
		}
		// extLen is the old length minus the new one. The new key ends where the old one ended,
		// and the keys below it move by extLen: a 5-byte key at 80..85 replaced by 3 bytes gives
		// extLen 2, puts the new key at 82..85 and moves the lower keys up 2 bytes. The slots are
		// not re-sorted, so the new key has to keep the order.
		int extLen = kLen - newLen;
		if (extLen != 0) {
			if (getFreeSpace() < -extLen) {
				return false;
			}
			int sOff = getKeyOffset(count - 1);
			int eOff = getKeyOffset(index);
			System.arraycopy(data, sOff, data, sOff + extLen, eOff - sOff);
			
			int offset = eOff + extLen;
			System.arraycopy(newKey, newOff, data, offset, newLen);
			
			// The loop starts at index because the replaced key's own start moves too.
			for (int i = index; i < count; i++) {
				eOff = getKeyOffset(i);
				writeKeyPosition(i, eOff + extLen);
			}
		}
		else {
			System.arraycopy(newKey, newOff, data, getKeyOffset(index), newLen);
		}
		change = true;
		return true;
	}

	@Override
	public boolean rotateLeft(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode leftNode, ByteVector v) throws TQKException {
		// Makes room in a full leaf by shifting one entry to the left sibling; v receives the new
		// separator, which is the left node's new largest key. The key is expected to be absent.
		if (!leaf) {
			return false;
		}
		
		BTreeNodeVariableKey left = (BTreeNodeVariableKey) leftNode;
		int index = search(key, kOff, kLen);
		index = -index - 1;
		// A key that would become first goes straight to the left sibling instead of displacing an
		// entry.
		if (index == 0) {
			int freeSpace = left.getFreeSpace();
			int move = entryLength + kLen;
			if (freeSpace < move) {
				return false;
			}
			v.set(key, kOff, kLen);
			left.add(key, kOff, kLen, value, vOff, vLen);
		}
		else {
			int freeSpace = left.getFreeSpace();
			byte[] moveKey = getKey(0);
			int move = entryLength + moveKey.length;
			if (freeSpace < move) {
				return false;
			}
			// After giving away its first entry, this node still needs room for the new entry.
			if (getFreeSpace() + move < (entryLength + kLen)) {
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
	public boolean rotateRight(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode rightNode, ByteVector v) throws TQKException {
		// When the key would go last, it is handed to the right sibling and the separator stays
		// this node's last key; otherwise the last entry moves right, the key is added here and v
		// gets the new last key.
		if (!leaf) {
			return false;
		}
		
		BTreeNodeVariableKey right = (BTreeNodeVariableKey) rightNode;
		int index = search(key, kOff, kLen);
		index = -index - 1;
		if (index == count) {
			int freeSpace = right.getFreeSpace();
			int move = entryLength + kLen;
			if (freeSpace < move) {
				return false;
			}
			byte[] moveKey = getKey(count - 1);
			v.set(moveKey, 0, moveKey.length);
			right.add(key, kOff, kLen, value, vOff, vLen);
		}
		else {
			int freeSpace = right.getFreeSpace();
			int move = entryLength + getKeyLength(count - 1);
			if (freeSpace < move) {
				return false;
			}
			if (getFreeSpace() + move < (entryLength + kLen)) {
				return false;
			}
			rightMove(count - 1, right);
			add(key, kOff, kLen, value, vOff, vLen);
			byte[] moveKey = getKey(count - 1);
			v.set(moveKey, 0, moveKey.length);
		}
		change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeNode rightNode, ByteVector v) throws TQKException {
		BTreeNodeVariableKey right = (BTreeNodeVariableKey) rightNode;
		int index = search(key, kOff, kLen);
		index = -index - 1;
		
		// splitIndex picks the cut, and the new key then joins the side its insertion point falls
		// on, just as splitIndex counted it.
		int i = splitIndex(index, kLen + vLen + keyPosLength);
		
		if (leaf) {
			// Leaf split: entries from i go right, and the new key follows if its insertion point
			// lies past that index. right joins the leaf chain after this node.
			rightMove(i, right);
			if (i < index) {
				right.add(key, kOff, kLen, value, vOff, vLen);
			}
			else {
				add(key, kOff, kLen, value, vOff, vLen);
			}
			// v gets the left half's largest key, in line with next sending equal keys to the
			// left.
			byte[] find = getKey(count - 1);
			v.set(find, 0, find.length);
			right.setLink(getLink());
			setLink(rightNode.getID());
		}
		else {
			// Internal split: for count 5 and i 2, keys 0 and 1 stay, key 2 rises through v and its
			// 4-byte child ID becomes right's link, and keys 3 and 4 move.
			rightMove(i + 1, right);
			byte[] vb = getValue(i);
			right.setLink(ByteArrayUtil.readInt(vb, 0));
			byte[] kb = getKey(i);
			v.set(kb, 0, kb.length);
			delete(i);
			if (i < index) {
				right.add(key, kOff, kLen, value, vOff, vLen);
			}
			else {
				add(key, kOff, kLen, value, vOff, vLen);
			}
		}
		change = true;
		right.change = true;
		return true;
	}

	/**
	 * Bytes that entries 0..n-1 take, keys and table slots.
	 */
	private int usedBytes(int n) {
		// Counts the key bytes from the page end down to the start of key n-1, plus n slots.
		return (n == 0) ? 0 : nodeLength - getKeyOffset(n - 1) + n * entryLength;
	}
	
	/**
	 * Split point whose fuller side, with the new entry counted where split puts it, is the
	 * smallest, so both sides fit however much key lengths differ. Entries from i go right; an
	 * internal split hands entry i up instead.
	 */
	private int splitIndex(int index, int newLength) {
		// Example for a leaf with 4 entries of 10 bytes and a 10-byte new entry at index 4: i 1
		// gives 10 and 40, i 2 gives 20 and 30, i 3 gives 30 and 20, so 2 wins. Ties keep the
		// earlier index because the comparison is strict.
		int best = 0;
		int bestSize = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			int left = usedBytes(i) + ((index <= i) ? newLength : 0);
			// An internal split leaves entry i out of both sides because that entry moves up.
			int right = usedBytes(count) - usedBytes(leaf ? i : i + 1) + ((i < index) ? newLength : 0);
			if (Math.max(left, right) < bestSize) {
				best = i;
				bestSize = Math.max(left, right);
			}
		}
		return best;
	}

	@Override
	public boolean merge(BTreeNode rightNode, ByteVector v) throws TQKException {
		// Empties rightNode into the end of this node; move counts the right page's used bytes
		// including its header.
		BTreeNodeVariableKey right = (BTreeNodeVariableKey) rightNode;
		int freeSpace = getFreeSpace();
		int move = right.nodeLength - right.getFreeSpace();
		if (leaf) {
			if (freeSpace < move) {
				return false;
			}
			if (right.count > 0) {
				right.leftMove(right.count, this);
			}
			// This leaf takes over right's next link, which drops right from the leaf chain.
			setLink(right.link);
		}
		else {
			// The separator v comes down as a new entry whose child is right's link child, and
			// right's entries follow it, so one more slot and the separator's length are added to
			// the space needed.
			move = move + right.entryLength + v.len;
			if (freeSpace < move) {
				return false;
			}
			byte[] value = ByteArrayUtil.intToByte(right.getLink());
			add(v.array, v.off, v.len, value, 0, value.length);
			if (right.count > 0) {
				right.leftMove(right.count, this);
			}
		}
		change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		// Appends at the end without a search, so keys have to arrive in ascending order; a key
		// over the limit is cut to the longest length entryLimit allows instead of being rejected.
		if (valueLength != vLen) {
			throw new TQKException("값의 크기가 틀립니다.");
		}
		if (entryLimit < kLen + vLen + keyPosLength) {
			kLen = entryLimit - vLen - keyPosLength;
		}
		if (getFreeSpace() < kLen + vLen + keyPosLength) {
			return false;
		}
		
		// getKeyOffset(count) + getKeyLength(count) reduces to the start of key count-1, so the
		// new key goes just below the lowest key.
		int offset = (count == 0) ? nodeLength : getKeyOffset(count) + getKeyLength(count);
		offset -= kLen;
		System.arraycopy(key, kOff, data, offset, kLen);
		writeKeyPosition(count, offset);
		System.arraycopy(value, vOff, data, getEntryOff(count) + keyPosLength, vLen);
		count += 1;
		change = true;
		return true;
	}
}
