/*
 * Maps node ids to fixed offsets in a DivisibleRandomAccessFile opened read-write, with a header
 * region at offset 0 followed by one nodeLength slot per id. Every I/O failure surfaces as
 * TQKException.
 */
package com.midetix.common.btree;

import com.midetix.common.Block;
import com.midetix.common.TQKException;
import com.midetix.common.divisible.DivisibleRandomAccessFile;
import com.midetix.common.util.vector.ByteVector;

public class BTreeFile {
	private final int headerLength;
	private final int nodeLength;
	
	private DivisibleRandomAccessFile draf;
	
	public BTreeFile(boolean create, String name, int divSize, int headerLength, int nodeLength) throws TQKException {
		try {
			draf = new DivisibleRandomAccessFile(create, name, "rw", divSize);
			this.headerLength = headerLength;
			this.nodeLength = nodeLength;
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	private long getPosition(int id) {
		// The long cast keeps large ids from overflowing int; e.g. header 16, node length 16384
		// and id 3 give 16 + 49152 = 49168.
		return headerLength + (long)nodeLength * id;
	}
	
	public void readHeader(ByteVector header) throws TQKException {
		try {
			byte[] data = new byte[headerLength];
			draf.seek(0);
			draf.read(data);
			// The caller's vector is pointed at the newly read array.
			header.set(data, 0, data.length);
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	public void writeHeader(ByteVector header) throws TQKException {
		try {
			draf.seek(0);
			draf.write(header.array, header.off, header.len);
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	public byte[] read(int id) throws TQKException {
		try {
			byte[] data = new byte[nodeLength];
			draf.seek(getPosition(id));
			int result = draf.read(data);
			
			// A short read, including end of file, is reported as an error.
			if(result == -1 || result != nodeLength) {
				throw new TQKException("데이터를 읽는 도중 에러가 발생하였습니다.");
			}
			
			return data;
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	public void write(Block block) throws TQKException {
		try {
			draf.seek(getPosition(block.getID()));
			ByteVector v = block.getData();
			draf.write(v.array, v.off, v.len);
			// The changed flag is cleared only after the bytes have been written.
			block.setChanged(false);
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	public void clear() throws TQKException {
		try {
			draf.clear();
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
	
	public void close() throws TQKException {
		try {
			draf.close();
		}
		catch(Exception e) {
			throw new TQKException(e);
		}
	}
}
