package com.midetix.common.btree;

import com.midetix.common.Block;
import com.midetix.common.TQKException;
import com.midetix.common.util.array.ByteArrayUtil;
import com.midetix.common.util.vector.ByteVector;

/**
 * A free-node page holding a stack of 4-byte node numbers after a 6-byte header.
 */
public class BTreeNodeFree implements Block
{
	private int id;// 식별자
	private int nodeLength;// 노드의 크기
	private byte data[]; // 노드 데이터
	
	private int count; //엔트리 갯수
	private int link; //링크
	private boolean change; //변경사항 체크
	
	private final int headerLength = 6;
	private final int entryLength = 4;

	/**
	 * <pre>
	 * BTree Free node는 아래와 같이 기록된다.
	 * |count(2byte)|link(4byte)|free|free|free|...|free|
	 * 
	 * count : Entry의 갯수
	 * link : 다음 자유노드 번호
	 * free : entry는 노드번호로 구성되어있다. 4byte = int
	 * </pre>
	 */
	
	public BTreeNodeFree(int id, int nodeLength, byte data[])
			throws TQKException
	{
		this.id = id;
		this.nodeLength = nodeLength;		
		this.setData(data);
	}

	public BTreeNodeFree(int id, int nodeLength)
	{
		this.id = id;
		this.nodeLength = nodeLength;		
		data = new byte[nodeLength];
		link = -1;
		count = 0;
		// A new free node records its own id as its first entry.
		addFree(id);
		change = true;
	}

	/**
	 * 헤더를 읽는다.
	 */
	private void readHeader() throws TQKException
	{
		count = ByteArrayUtil.readShort(data, 0);
		link = ByteArrayUtil.readInt(data, 2);
	}

	/**
	 * 헤더를 기록한다.
	 */
	private void writeHeader()
	{
		ByteArrayUtil.writeShort(data, 0, count);
		ByteArrayUtil.writeInt(data, 2, link);
	}
	
	/**
	 * 엔트리의 오프셋 위치를 얻는다.
	 * @param index
	 * @return
	 */
	private int getEntryOff(int index)
	{
		return headerLength + index * entryLength;
	}
	
	/**
	 * 남는 공간을 계산
	 * @return
	 */
	private int getFreeSpace()
	{
		// Gives the same result as the general formula. With nodeLength 1024 the node holds
		// (1024-6)/4 = 254 entries.
		if(count == 0) return nodeLength-headerLength;
		return nodeLength - (headerLength + count * entryLength);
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

	public int getCount()
	{		
		return count;
	}

	public int getLink()
	{
		return link;
	}

	public void setLink(int link)
	{
		this.link = link;
		this.change = true;		
	}

	/**
	 * 비어 있는 노드 번호를 추가한다. 															
	 * @param id
	 * @return
	 */
	public boolean addFree(int id)
	{
		// Returns false when the node is full; nothing here follows link.
		if(getFreeSpace() < entryLength) return false;
		
		int off = getEntryOff(count);
		ByteArrayUtil.writeInt(data, off, id);
		count++;
		change = true;
		return true;
	}
	
	/**
	 * 비어있는 노드 번호를 반환한다. 비어 있는 노드가 없을경우 -1을 반환한다.
	 * @return
	 */
	public int getFree()
	{
		if(count <= 0) return -1;
		
		// The last id added comes back first; -1 is returned when the node is empty.
		int off = getEntryOff(count-1);
		int id = ByteArrayUtil.readInt(data, off);
		count--;
		this.change = true;
		return id;
	}
}
