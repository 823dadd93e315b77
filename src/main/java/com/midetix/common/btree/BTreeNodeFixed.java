/*
 * Keeps one B-tree node as a fixed-size byte array: an 11-byte header followed by sorted entries
 * of equal key and value length, so entry i starts at 11 + i × (keyLength + valueLength). Lookups
 * binary-search the raw bytes, and edits shift runs of entries with System.arraycopy. Header
 * values live in fields while the node is in use, and getData writes them back into the array only
 * when the change flag is set. In a leaf the value is payload and link names the next leaf; in an
 * inner node each value is a 4-byte child ID for keys above its key, and link is the leftmost
 * child. Split, merge and the rotations move entry runs between two nodes of this class and hand
 * the new separator key back through a ByteVector.
 */
package com.midetix.common.btree;

import com.midetix.common.TQKException;
import com.midetix.common.util.array.ByteArrayUtil;
import com.midetix.common.util.vector.ByteVector;

/**
 * Every entry has the same size, so offsets are computed, never stored, and the free space is
 * exactly the room left after the last entry.
 */
public class BTreeNodeFixed implements BTreeNode
{
	private int id;// 식별자
	private int nodeLength;// 노드의 크기
	private byte data[]; // 노드 데이터
	
	private boolean leaf; // 리프노드여부
	private int count; //엔트리 갯수
	private int link; //링크
	private int keyLength; //키의 크기
	private int valueLength; //데이터의 크기
	/**
	 * Set by every in-memory edit; getData rewrites the header only while it is true, and
	 * setChanged is the only way to clear it.
	 */
	private boolean change; //변경사항 체크
	private int entryLength; //엔트리의 길이
	
	/**
	 * 1 + 2 + 4 + 2 + 2 bytes for leaf, count, link, keyLength and valueLength.
	 */
	private final int headerLength = 11;
	/**
	 * <pre>
	 * BTree node는 아래와 같이 기록된다.
	 * |leaf(1byte)|count(2byte)|link(4byte)|keyLength(2byte)|valueLength(2byte)|entry|entry|...|entry|
	 * 
	 * leaf : boolean 타입으로 해당노드가 리프인지 파악하기 위한 값
	 * count : Entry의 갯수
	 * link : 리프일경우에는 다음 리프노드의 ID, 비리프일 경우 가장처음의 자식노드의 ID
	 * keyLength : Entry의 키 길이
	 * valueLength : Entry의 데이터 길이
	 * entry : entry는 키,데이터로 컨텐츠가 구성되어있다. count만큼 붙는다.
	 * </pre>
	 */
	
	public BTreeNodeFixed(int id, int nodeLength, int keyLength, int valueLength, byte data[])
			throws TQKException
	{
		if (nodeLength < MIN_SIZE) throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		if (nodeLength > MAX_SIZE) throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		this.id = id;
		this.nodeLength = nodeLength;
		this.keyLength = keyLength;
		this.valueLength = valueLength;
		// setData reads the header from the array, so leaf, count, link and both lengths come from
		// the bytes and overwrite the constructor arguments.
		this.setData(data);
		// Computed after setData so that it reflects the lengths read from the header.
		this.entryLength = keyLength + valueLength;
	}

	public BTreeNodeFixed(int id, int nodeLength, int keyLength, int valueLength, boolean leaf)
			throws TQKException
	{
		if (nodeLength < MIN_SIZE) throw new TQKException("트리 노드의 크기가 너무 작습니다.");
		if (nodeLength > MAX_SIZE) throw new TQKException("트리 노드의 크기가 너무 큽니다.");
		this.id = id;
		this.nodeLength = nodeLength;
		this.keyLength = keyLength;
		this.valueLength = valueLength;
		this.leaf = leaf;
		data = new byte[nodeLength];
		entryLength = keyLength + valueLength;
		link = -1;
		count = 0;
		// A new node has no header in its array yet, so it starts as changed to make the first
		// getData write one.
		change = true;
	}

	/**
	 * 헤더를 읽는다.
	 */
	private void readHeader() throws TQKException
	{
		leaf = ByteArrayUtil.readBoolean(data, 0);
		count = ByteArrayUtil.readShort(data, 1);
		link = ByteArrayUtil.readInt(data, 3);
		keyLength = ByteArrayUtil.readShort(data, 7);
		valueLength = ByteArrayUtil.readShort(data, 9);
	}

	/**
	 * 헤더를 기록한다.
	 */
	private void writeHeader()
	{
		ByteArrayUtil.writeBoolean(data, 0, leaf);
		ByteArrayUtil.writeShort(data, 1, count);
		ByteArrayUtil.writeInt(data, 3, link);
		ByteArrayUtil.writeShort(data, 7, keyLength);
		ByteArrayUtil.writeShort(data, 9, valueLength);
	}
	
	/**
	 * 엔트리의 오프셋 위치를 얻는다.
	 * @param index
	 * @return
	 */
	private int getEntryOff(int index)
	{
		// Example: keyLength 8 and valueLength 4 give entry 3 the offset 11 + 3 × 12 = 47.
		return headerLength + index * entryLength;
	}

	/**
	 * 검색, 바이너리 서치를 수행
	 * @param key 검색할 키
	 * @param off 키의 오프셋
	 * @param len 키의 길이
	 * @return -(못찾았을 때 위치)-1 찾았을때 위치번호
	 */
	private int search(byte[] key, int off, int len)
	{
		int low = 0;
		int mid = 0;
		int high = count - 1;
		int diff = 0;
		while (low <= high)
		{
			mid = (low + high) >>> 1;
			diff = compareKey(key, off, len, mid);

			if (diff < 0)
			{
				high = mid - 1;
			}
			else if (diff > 0)
			{
				low = mid + 1;
			}
			else
			{
				return mid;
			}
		}

		// The loop ends with low just past high; if the last probe was below the key, the
		// insertion point is mid + 1, otherwise it is mid. On an empty node the loop never runs,
		// diff stays 0 and the result is -1, meaning insertion point 0.
		if (diff > 0) return -(mid + 1) - 1;
		else return -mid - 1;
	}
	
	/**
	 * 키 길이 만큼만 비교한다. 같으면 len - keyLength를 반환하게 되어서 search 함수에서 같은 키인지 판단한다.
	 * @param key
	 * @param off
	 * @param len
	 * @param index
	 * @return
	 */
	private int compareKey(byte[] key, int off, int len, int index)
	{		
		int offset = getEntryOff(index);		
		for (int i = 0; i < len; i++)
		{
			// Bytes are compared unsigned, so 0x80 sorts after 0x7F.
			int diff = (key[off + i] & 0xFF) - (data[offset + i] & 0xFF);
			if (diff != 0) return diff;
		}
		// When the first len bytes match, a probe shorter than keyLength gives a negative value
		// and sorts before the stored key. Example: keyLength 8 and a matching 4-byte prefix
		// return -4, so search moves left.
		return len - keyLength;
	}
	
	/**
	 * 남는 공간을 계산
	 * @return
	 */
	private int getFreeSpace()
	{
		// Example: nodeLength 4096, 12-byte entries and count 10 leave 4096 − (11 + 120) = 3965
		// bytes.
		return nodeLength - (headerLength + count * entryLength);
	}
	
	/**
	 * 현재 노드를 왼쪽 노드로 이동한다.
	 * @param index
	 * @param node
	 * @throws TQKException
	 */
	private void leftMove(int index, BTreeNodeFixed node) throws TQKException
	{		
		int start = getEntryOff(0);
		int end = getEntryOff(index);
		int len = end - start;
		
		byte[] nData = node.getData().array;
		int nStart = node.getEntryOff(node.count);
		// Appends this node's first index entries after the last entry of node, then closes the
		// gap here; neither node's change flag is set, so callers set them.
		System.arraycopy(data, start, nData, nStart, len);		
		System.arraycopy(data, end, data, start, getEntryOff(count) - end);
		node.count += index;
		count -= index;
	}
	
	/**
	 * 우측으로 이동한다.
	 * @param index
	 * @param node
	 * @throws TQKException
	 */
	private void rightMove(int index, BTreeNodeFixed node) throws TQKException
	{		
		int start = getEntryOff(index);
		int end = getEntryOff(count);
		int len = end - start;
		
		byte[] nData = node.getData().array;
		int nStart = node.getEntryOff(0);
		int nEnd = node.getEntryOff(node.count);
		int nLen = nEnd - nStart;
		
		// The target's entries are shifted right first so the incoming run does not overwrite
		// them.
		System.arraycopy(nData, nStart, nData, nStart + len, nLen);
		System.arraycopy(data, start, nData, nStart, len);
		
		int moveCount = count - index;
		node.count += moveCount;
		count -= moveCount;
	}
	
	@Override
	public int size()
	{
		return nodeLength;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public void setID(int nodeID)
	{
		this.id = nodeID;
	}

	@Override
	public ByteVector getData() throws TQKException
	{
		if (change) writeHeader();
		return new ByteVector(data, 0, data.length);
	}

	@Override
	public void setData(byte[] data) throws TQKException
	{
		this.data = data;
		readHeader();		
	}

	@Override
	public boolean getChanged()
	{
		return change;
	}

	@Override
	public void setChanged(boolean changed)
	{
		this.change = changed;
	}

	/**
	 * 리프노드인지 아닌지 반환
	 */
	@Override
	public boolean isLeaf()
	{
		return leaf;
	}

	/**
	 * 노드의 데이터 영역이 50% 이하인지 판단한다. (노드의 최소한의 데이터양)
	 */
	@Override
	public boolean isUnderflow()
	{
		// Example: nodeLength 1024 gives a limit of 501, so the node underflows once its entries
		// take less than 1024 − 501 − 11 = 512 bytes.
		if (nodeLength / 2 - headerLength < getFreeSpace()) return true;
		else return false;
	}

	@Override
	public int getCount()
	{		
		return count;
	}

	@Override
	public int getLink()
	{
		return link;
	}

	@Override
	public void setLink(int link)
	{
		this.link = link;
		this.change = true;		
	}

	@Override
	public byte[] getKey(int index)
	{
		if(index < 0 || index >= count) return null;
		
		int off = getEntryOff(index);
		byte key[] = new byte[keyLength];
		System.arraycopy(data, off, key, 0, keyLength);
		return key;
	}

	@Override
	public byte[] getValue(int index)
	{
		if(index < 0 || index >= count) return null;
		
		int off = getEntryOff(index)+keyLength;
		byte value[] = new byte[valueLength];
		System.arraycopy(data, off, value, 0, valueLength);
		return value;
	}

	@Override
	public int currentIndex(BTreeNode child)
	{
		// Returns the index of the entry whose value points to child, or -1 when child is the
		// leftmost child held in link.
		if(leaf) return -1;
		// An empty child has no key to search with, so its ID is looked up among the values.
		if(child.getCount() == 0)
		{
			for(int i = 0; i < count; i++)
				if(ByteArrayUtil.readInt(data, getEntryOff(i)+keyLength) == child.getID()) return i;
			return -1;
		}
		
		byte key[] = child.getKey(0);
		int index = search(key, 0, key.length);
		// The search finds where child's first key would go, and the child hangs under the entry
		// before that spot. Example: keys [10, 20] and a first key of 15 give insertion point 1,
		// so the result is entry 0.
		if(index < 0) index = -index-1;
		return index-1;
	}

	@Override
	public int beforeSibling(int index, ByteVector v)
	{
		if(leaf) return -1;
		// Index -1 is the leftmost child, which has no left sibling.
		if(index == -1) return -1;
		if(index == 0)
		{
			byte ik[] = getKey(index);
			v.set(ik, 0, ik.length);
			// Entry 0's child has link as its left sibling, and key 0 separates the two.
			return link;
		}

		byte ik[] = getKey(index);
		v.set(ik, 0, ik.length);
		return ByteArrayUtil.readInt(data, getEntryOff(index-1)+keyLength);
	}

	@Override
	public int afterSibling(int index, ByteVector v)
	{
		if(leaf) return -1;
		// Called with -1, this returns entry 0's child, the right sibling of the leftmost child.
		if(index == count-1) return -1;
		
		byte ik[] = getKey(index+1);
		v.set(ik, 0, ik.length);
		return ByteArrayUtil.readInt(data, getEntryOff(index+1)+keyLength);
	}

	@Override
	public int next(byte[] key, int off, int len)
	{
		if(leaf) return -1;
		int index = search(key, off, len);
		if(index < 0) index = -index-1;
		// A key equal to a separator takes the left branch. Example: keys [10, 20]; probe 5 or 10
		// gives link, 15 or 20 gives entry 0's child, 25 gives entry 1's child.
		if(index == 0) return link;
		return ByteArrayUtil.readInt(data, getEntryOff(index-1)+keyLength);
	}

	@Override
	public int moreThan(byte[] key, int off, int len) throws TQKException
	{
		if(!leaf) return -1;
		
		int index = search(key, off, len);
		if(index < 0) index = -index-1;
		if(index == count) return -1;
		// Gives the first entry whose key is greater than or equal to the probe, or -1 when all
		// keys are smaller.
		return index;
	}

	@Override
	public int lessThan(byte[] key, int off, int len) throws TQKException
	{
		if(!leaf) return -1;
		
		int index = search(key, off, len);
		if(index < 0) index = -index-1;
		// An exact match at i gives i − 1, so this is the last key strictly below the probe; -1
		// means there is none.
		return index-1;
	}

	@Override
	public boolean isExist(byte[] key, int off, int len)
	{
		int index = search(key, off, len);		
		if(index >= 0) return true;
		else return false;
	}

	@Override
	public int findIndex(byte[] key, int off, int len)
	{
		int index = search(key, off, len);
		if(index < 0) index = -index-1;		
		return index-1;
	}

	@Override
	public byte[] find(byte[] key, int off, int len)
	{
		int index = search(key, off, len);
		if(index >= 0)
		{
			int vOff = getEntryOff(index)+keyLength;
			byte value[] = new byte[valueLength];
			System.arraycopy(data, vOff, value, 0, valueLength);
			return value;
		}
		else return null;
	}

	@Override
	public boolean add(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws TQKException
	{
		if(keyLength != kLen) throw new TQKException("키의 크기가 틀립니다.");
		if(valueLength != vLen) throw new TQKException("값의 크기가 틀립니다.");
		
		int index = search(key, kOff, kLen);
		// Existing keys get their value overwritten; new keys go through insert, which returns
		// false when the node is full.
		if(index >= 0) return update(key, kOff, kLen, value, vOff, vLen);
		else return insert(key, kOff, kLen, value, vOff, vLen);
	}

	@Override
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws TQKException
	{
		if(keyLength != kLen) throw new TQKException("키의 크기가 틀립니다.");
		if(valueLength != vLen) throw new TQKException("값의 크기가 틀립니다.");
		
		int index = search(key, kOff, kLen);
		if(index < 0) throw new TQKException("키가 존재하지 않습니다.");
		System.arraycopy(value, vOff, data, getEntryOff(index)+keyLength, valueLength);
		this.change = true;
		return true;
	}

	@Override
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws TQKException
	{
		if(keyLength != kLen) throw new TQKException("키의 크기가 틀립니다.");
		if(valueLength != vLen) throw new TQKException("값의 크기가 틀립니다.");
		
		int index = search(key, kOff, kLen);
		if(index >= 0) throw new TQKException("키가 이미 존재합니다.");
		// A full node returns false before anything moves, so the caller can split or rotate and
		// retry.
		if(getFreeSpace() < entryLength) return false;
		
		index = -index-1;
		int start = getEntryOff(index);
		int end = getEntryOff(count);
		// The tail is shifted first to open a gap of one entry at the insertion point.
		System.arraycopy(data, start, data, start+entryLength, end-start);
		System.arraycopy(key, kOff, data, start, keyLength);
		System.arraycopy(value, vOff, data, start+keyLength, valueLength);
		count++;
		this.change = true;
		return true;
	}

	@Override
	public boolean checkInsert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws TQKException
	{
		// An existing key counts as success and its value is left untouched.
		if(isExist(key, kOff, kLen)) return true;
		return insert(key, kOff, kLen, value, vOff, vLen);
	}

	@Override
	public boolean delete(int index) throws TQKException
	{
		int offset = getEntryOff(index);
		int end = getEntryOff(count);
		// index must lie within 0 to count − 1, because it is not checked here.
		System.arraycopy(data, offset+entryLength, data, offset, end-(offset+entryLength));
		count--;
		this.change = true;
		return true;
	}

	@Override
	public boolean delete(byte[] key, int off, int len) throws TQKException
	{
		int index = search(key, off, len);
		if(index < 0) return false;
		if(delete(index))
		{
			this.change = true;
			return true;
		}
		return false;
		
	}

	@Override
	public boolean changeNodeKey(byte[] key, int kOff, int kLen, byte[] newKey, int newOff,
			int newLen) throws TQKException
	{
		if(leaf) return false;
		if(kLen != keyLength || newLen != keyLength) throw new TQKException("키의 크기가 틀립니다.");
		
		int index = search(key, kOff, kLen);
		if(index < 0) throw new TQKException("키가 존재하지 않습니다.");
		if(getFreeSpace()+kLen < newLen) return false;
		if(kLen != newLen) return false;
		// The key is overwritten in place without re-sorting, so the new key must keep its
		// position in the order.
		System.arraycopy(newKey, newOff, data, getEntryOff(index), newLen);
		this.change = true;
		return true;
	}

	@Override
	public boolean rotateLeft(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen,
			BTreeNode node, ByteVector v) throws TQKException
	{
		if(!leaf) return false;
		
		BTreeNodeFixed left = (BTreeNodeFixed)node;
		int free = left.getFreeSpace();
		// The left sibling must have room for one entry, or nothing moves.
		if(free < entryLength) return false;
		
		int index = search(key, kOff, kLen);
		index = -index-1;
		if(index == 0)
		{
			// If the new key sorts first, it goes straight to the left node and becomes the new
			// separator.
			v.set(key, kOff, kLen);
			left.add(key, kOff, kLen, value, vOff, vLen);
		}
		else
		{
			byte find[] = getKey(0);			
			v.set(find, 0, find.length);
			
			// Otherwise this node's first entry moves left, its key becomes the separator, and the
			// new entry fits into the slot it freed.
			leftMove(1, left);
			add(key, kOff, kLen, value, vOff, vLen);
		}
		this.change = true;
		left.change = true;
		return true;
	}

	@Override
	public boolean rotateRight(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen,
			BTreeNode node, ByteVector v) throws TQKException
	{
		if(!leaf) return false;

		BTreeNodeFixed right = (BTreeNodeFixed)node;
		int free = right.getFreeSpace();		
		// The right sibling must have room for one entry, or nothing moves.
		if(free < entryLength) return false;
		
		int index = search(key, kOff, kLen);
		index = -index-1;
		if(index == count)
		{
			// If the new key sorts last it goes to the right node, and this node's last key stays
			// the separator.
			byte moveKey[] = getKey(count-1);
			v.set(moveKey, 0, moveKey.length);
			right.add(key, kOff, kLen, value, vOff, vLen);
		}
		else
		{
			// Otherwise the last entry moves right, the new entry takes its room, and the new last
			// key becomes the separator.
			rightMove(count-1, right);	
			add(key, kOff, kLen, value, vOff, vLen);			
			byte moveKey[] = getKey(count-1);
			v.set(moveKey, 0, moveKey.length);			
		}
		this.change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen,
			BTreeNode node, ByteVector v) throws TQKException
	{
		//같을 수 없다.
		BTreeNodeFixed right = (BTreeNodeFixed)node;
		int index = search(key, kOff, kLen);
		index = -index-1;
		//count/2 위치부터 rightMove 해준다.
		int i = count/2;
		
		if(leaf)
		{			
			// Example: count 6 gives i = 3, so entries 3 to 5 move right; an insertion point of 4
			// sends the new entry right, and 3 keeps it on the left as its last entry.
			rightMove(i, right);
			if(i < index) right.add(key, kOff, kLen, value, vOff, vLen);
			else add(key, kOff, kLen, value, vOff, vLen);
			
			//왼쪽 노드의 마지막 키를 얻는다
			byte find[] = getKey(count-1);			
			v.set(find, 0, find.length);
			
			// The new right node takes over this leaf's next link, and this leaf then points to
			// it, keeping the leaf chain in order.
			right.setLink(getLink());
			setLink(node.getID());
		}
		else
		{					
			// Entry i stays here so it can be promoted: its child becomes the right node's
			// leftmost child and its key goes to the parent.
			rightMove(i+1, right);
			//linkID
			byte vb[] = getValue(i);
			right.setLink(ByteArrayUtil.readInt(vb, 0));
			
			//middle key
			byte kb[] = getKey(i);
			v.set(kb, 0, kb.length);			
			// The promoted entry is removed from this node, so only one copy of the separator
			// remains, in the parent.
			delete(i);
			
			// Example: count 6 gives i = 3; entries 4 and 5 move right, entry 3 is promoted, and
			// an insertion point of 4 or more puts the new entry on the right.
			if(i < index)
			{				
				right.add(key, kOff, kLen, value, vOff, vLen);
			}
			else add(key, kOff, kLen, value, vOff, vLen);			
			//비리프일 경우 새로들어오는 노드와 key,value의 value가 반드시 링크여야한다.
			//내 링크가 들어있는 엔트리의 키를 뽑아서 상위 인덱스노드로 설정한다.
			//이 엔트리는 삭제한다. link를 right노드의 것으로 설정해주고, 가운데의 노드를 삭제한다.
		}
		this.change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean merge(BTreeNode node, ByteVector v) throws TQKException
	{
		BTreeNodeFixed right = (BTreeNodeFixed)node;
		int free = getFreeSpace();
		int rightUsed = 0;
		if(leaf)
		{
			// Space needed is the header plus the entries of the right node, which is a little
			// more than the entries alone.
			rightUsed = right.nodeLength - right.getFreeSpace();
		}
		else
		{
			// An inner merge also needs one entry for the separator taken from v.
			rightUsed = right.nodeLength - right.getFreeSpace() + right.entryLength;
		}
		
		// If the entries will not fit, nothing changes and false is returned.
		if(free < rightUsed) return false;
		
		if(leaf)
		{
			if(right.count > 0) right.leftMove(right.count, this);
			// This leaf takes over the right node's next link, skipping the right node in the
			// chain.
			setLink(right.link);
		}
		else
		{
			byte value[] = ByteArrayUtil.intToByte(right.getLink());
			// The separator from the parent is added first, paired with the right node's leftmost
			// child, so the right node's entries then follow it in key order.
			add(v.array, v.off, v.len, value, 0, value.length);
			if(right.count > 0) right.leftMove(right.count, this);
			//비리프일경우 상위노드에 부모의 리프노드자식이 붙는다. 잊지말자.
			//분리되면서 변한 상위노드의 키를 여기서 삽입해준다.
		}
		this.change = true;
		right.change = true;
		return true;
	}

	@Override
	public boolean append(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen)
			throws TQKException
	{
		if(keyLength != kLen) throw new TQKException("키의 크기가 틀립니다.");
		if(valueLength != vLen) throw new TQKException("값의 크기가 틀립니다.");
		
		// Entries go at the end without a search, so the caller must supply keys in ascending
		// order and without duplicates for search to keep working.
		if(getFreeSpace() < entryLength) return false;
		int pos = getEntryOff(count);
		System.arraycopy(key, kOff, data, pos, keyLength);
		System.arraycopy(value, vOff, data, pos+keyLength, valueLength);
		count++;
		this.change = true;
		return true;
	}

}
