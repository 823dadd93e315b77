/*
 * Keeps a B-tree of byte-array keys and values in a block file. Nodes are read through a bounded
 * BlockCache and located by traverse, which records the path on a BTreeStack. The tree grows
 * through split and shrinks through merge. The header fields (last id, level, root id, free-list
 * head) are written only at creation, by clear's re-initialisation and by flush. Released node ids
 * go onto a chain of BTreeNodeFree blocks and are reused before new ids are taken. Public
 * operations take a ReentrantLock, and cached changes reach the file only through flush, directly
 * or via close.
 */
package com.midetix.common.btree;

import com.midetix.common.Block;
import com.midetix.common.BlockCache;
import com.midetix.common.TQKException;
import com.midetix.common.util.array.ByteArrayUtil;
import com.midetix.common.util.vector.ByteVector;

import java.util.concurrent.locks.ReentrantLock;

public class BTree {
	/**
	 * Header layout is four ints: lastID at 0, level at 4, root id at 8 and free-list head id at
	 * 12. A value of -1 in the id slots means none.
	 */
	protected final int headerLength = 16;
	
	private final int nodeLength;
	
	private BTreeFile file;
	private BTreeNodeFactory factory;
	private BlockCache cache;
	private ByteVector header;
	
	/**
	 * Highest id handed out so far; it is -1 on a new tree, so the first new node gets id 0.
	 */
	protected int lastID;
	/**
	 * Number of node levels from root to leaf, 1 while the root is a leaf.
	 */
	private int level;
	private BTreeNode root;
	private BTreeNodeFree free;
	/**
	 * Built while level still holds its default 0; traverse resets it with clear(level) before
	 * each use, and the one instance is reused by every locked operation.
	 */
	private BTreeStack stack = new BTreeStack(level);
	
	protected ReentrantLock lock;
	
	/**
	 * With create true, a new header and root leaf are written; otherwise the root and free-list
	 * head are loaded from the stored header.
	 */
	public BTree(boolean create, String name, int divSize, int cacheSize, BTreeNodeFactory factory) throws TQKException {
		nodeLength = factory.getSize();
		
		file = new BTreeFile(create, name, divSize, headerLength, nodeLength);
		this.factory = factory;
		cache = new BlockCache(cacheSize);
		
		byte[] h = new byte[headerLength];
		header = new ByteVector(h, 0, h.length);
		
		try {
			if(create) initHeader();
			else readHeader();
		}
		catch(TQKException | RuntimeException e) {
			// Nothing holds this tree yet, so its file is closed here.
			file.close();
			throw e;
		}
		
		lock = new ReentrantLock();
	}
	
	private void initHeader() throws TQKException {
		lastID = -1;
		level = 1;
		root = null;
		free = null;
		
		// The header is written with root id -1 because the root is made only afterwards; its id
		// reaches the file on the next flush.
		writeHeader();
		
		root = createNode(true);
	}
	
	private void readHeader() throws TQKException {
		file.readHeader(header);
		
		lastID = ByteArrayUtil.readInt(header.array, header.off);
		level = ByteArrayUtil.readInt(header.array, header.off + 4);
		
		int rootID = ByteArrayUtil.readInt(header.array, header.off + 8);
		int freeID = ByteArrayUtil.readInt(header.array, header.off + 12);
		
		root = (rootID == -1) ? null : loadNode(rootID);
		free = (freeID == -1) ? null : loadFree(freeID);
	}
	
	private void writeHeader() throws TQKException {
		ByteArrayUtil.writeInt(header.array, header.off, lastID);
		ByteArrayUtil.writeInt(header.array, header.off + 4, level);
		
		int rootID = (root == null) ? -1 : root.getID();
		ByteArrayUtil.writeInt(header.array, header.off + 8, rootID);
		
		int freeID = (free == null) ? -1 : free.getID();
		ByteArrayUtil.writeInt(header.array, header.off + 12, freeID);
		
		file.writeHeader(header);
	}
	
	/**
	 * cache.add can hand back an evicted block; if it holds unsaved changes it is written now, as
	 * writeCache will no longer see it.
	 */
	private void addCache(Block node) throws TQKException {
		Block deleted = cache.add(node.getID(), node);
		if(deleted != null && deleted.getChanged())
			file.write(deleted);
	}
	
	private BTreeNode createNode(boolean leaf) throws TQKException {
		BTreeNode node = factory.create(createNodeID(), leaf);
		addCache(node);
		return node;
	}
	
	/**
	 * Reuses an id from the head free-list block when one is available, else takes ++lastID; e.g.
	 * lastID 4 with no free list yields 5 and leaves lastID at 5.
	 */
	private int createNodeID() throws TQKException {
		if(free != null) {
			int id = free.getFree();
			
			if(id >= 0) {
				// Once the head free block is emptied, the list moves to the block it links to, or
				// ends when the link is -1.
				if(free.getCount() == 0) {
					int link = free.getLink();
					if(link == -1) {
						free = null;
					}
					else {
						free = loadFree(link);
					}
				}
				return id;
			}
		}
		
		return ++lastID;
	}
	
	private BTreeNodeFree loadFree(int id) throws TQKException {
		if(id < 0) return null;
		
		byte[] data = file.read(id);
		return new BTreeNodeFree(id, nodeLength, data);
	}
	
	/**
	 * Drops the block from the cache without writing it, then records its id on the free list;
	 * with no list yet, the freed block itself becomes the free-list block.
	 */
	private void free(int id) throws TQKException {
		cache.remove(id);
		
		if(free == null) {
			free = new BTreeNodeFree(id, nodeLength);
		}
		else {
			// When the head free block is full, the freed block becomes a new head linking to the
			// old one, and the old head is saved first because no field refers to it afterwards.
			if(!free.addFree(id)) {
				BTreeNodeFree newFree = new BTreeNodeFree(id, nodeLength);				
				newFree.setLink(free.getID());
				
				if(free.getChanged())
					file.write(free);
				
				free = newFree;
			}
		}
	}
	
	/**
	 * Splits the node on top of the stack into itself and a new node of the same kind, receiving
	 * the separator in mid. It then places mid with the new node's id, as 4 bytes, into the
	 * parent, splitting upward while parents are full. Returns true on every path that doesn't
	 * throw.
	 */
	private boolean split(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen, BTreeStack stack) throws TQKException {
		BTreeNode node = stack.pop();
		BTreeNode newNode = createNode(node.isLeaf());
		
		ByteVector mid = new ByteVector();
		node.split(key, kOff, kLen, value, vOff, vLen, newNode, mid);
		
		// A root split grows the tree: a new inner root links to the old root as its first child
		// and holds one entry from mid to the new node. E.g. a full leaf root 0 with lastID 0
		// gives new leaf 1, new root 2, level 2.
		if(node.getID() == root.getID()) {
			BTreeNode newRoot = createNode(false);
			newRoot.setLink(root.getID());
			
			// The old root is re-added to the cache so its changes are still written once the root
			// field no longer holds it.
			addCache(root);
			root = newRoot;
			++level;
			
			byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());
			root.insert(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length);
			
			return true;
		}
		
		byte[] nodeID = ByteArrayUtil.intToByte(newNode.getID());
		BTreeNode parent = stack.peek();
		// The parent is the next node on the stack; if the separator doesn't fit, the parent is
		// split in turn with the separator as the entry to place.
		if(!parent.insert(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length)) {
			return split(mid.array, mid.off, mid.len, nodeID, 0, nodeID.length, stack);
		}
		
		return true;
	}
	
	/**
	 * Repairs an underflowed node on top of the stack. The root is only collapsed when empty; any
	 * other node is merged into its left sibling or absorbs its right one, with v holding the
	 * parent separator between them. Removing a parent entry can underflow the parent and recurse
	 * one level up; if neither merge succeeds the node is left as it is.
	 */
	private void merge(BTreeStack stack) throws TQKException {
		BTreeNode child = stack.pop();
		BTreeNode parent = stack.peek();
		
		if(parent == null) {
			// An empty root with a non-negative link hands the root role to that linked node,
			// dropping one level and freeing the old root.
			if(child.getCount() == 0) {
				int next = child.getLink();
				if(next >= 0) {
					root = loadNode(next);
					--level;
					
					free(child.getID());
				}
			}
			return;
		}
		
		// Position of the child in the parent, used both to find its siblings and to pick the
		// entry to delete.
		int index = parent.currentIndex(child);
		
		ByteVector v = new ByteVector();
		int beforeID = parent.beforeSibling(index, v);
		if(beforeID >= 0) {
			BTreeNode before = loadNode(beforeID);
			if(before.merge(child, v)) {
				// The child's contents now sit in the left sibling, so its parent entry is deleted
				// and its block freed.
				parent.delete(index);
				free(child.getID());
				
				if(parent.isUnderflow())
					merge(stack);
				return;
			}
		}
		
		int afterID = parent.afterSibling(index, v);
		if(afterID >= 0) {
			BTreeNode after = loadNode(afterID);
			if(child.merge(after, v)) {
				// Here the right sibling was absorbed, so the entry after the child (index + 1) is
				// removed and the sibling freed.
				parent.delete(index + 1);
				free(afterID);
				
				if(parent.isUnderflow())
					merge(stack);
				return;
			}
		}
	}
	
	/**
	 * Walks from the root to the leaf for the key, pushing each node visited so the leaf ends on
	 * top with its ancestors below in order; a negative child id from next aborts with
	 * TQKException.
	 */
	private BTreeStack traverse(byte[] key, int off, int len) throws TQKException {
		stack.clear(level);
		BTreeNode node = root;
		
		while(!node.isLeaf()) {
			stack.push(node);
			
			int nodeID = node.next(key, off, len);
			
			if(nodeID < 0) {
				throw new TQKException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
			}
			
			node = loadNode(nodeID);
		}
		
		stack.push(node);
		return stack;
	}
	
	/**
	 * Checks the cache first; on a miss the block is read from the file, built by the factory and
	 * cached. A negative id returns null.
	 */
	public BTreeNode loadNode(int id) throws TQKException {
		if(id < 0) return null;
		
		Block node = cache.get(id);
		
		if(node == null) {
			byte[] data = file.read(id);
			node = factory.create(id, data);
			addCache(node);
		}
		
		return (BTreeNode)node;
	}
	
	public BTreeNode getRoot() {
		return root;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Descends like traverse but keeps no stack, as nothing is changed; find and findNode walk the
	 * same way.
	 */
	public boolean exist(byte[] key, int off, int len) throws TQKException {
		lock.lock();
		
		try {
			BTreeNode node = root;
			
			while(!node.isLeaf()) {
				int nodeID = node.next(key, off, len);
				
				if(nodeID < 0) {
					throw new TQKException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
				}
				
				node = loadNode(nodeID);
			}
			
			return node.isExist(key, off, len);
		}
		finally {
			lock.unlock();
		}
	}
	
	public byte[] find(byte[] key, int off, int len) throws TQKException {
		lock.lock();
		
		try {
			BTreeNode node = root;
			
			while(!node.isLeaf()) {
				int nodeID = node.next(key, off, len);
				
				if(nodeID < 0) {
					throw new TQKException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
				}
				
				node = loadNode(nodeID);
			}
			
			return node.find(key, off, len);
		}
		finally {
			lock.unlock();
		}
	}
	
	public BTreeNode findNode(byte[] key, int off, int len) throws TQKException {
		lock.lock();
		
		try {
			BTreeNode node = root;
			
			while(!node.isLeaf()) {
				int nodeID = node.next(key, off, len);
				
				if(nodeID < 0) {
					throw new TQKException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
				}
				
				node = loadNode(nodeID);
			}
			
			return node;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * The leaf takes the entry if it fits, otherwise split places it; returns true whenever it
	 * doesn't throw.
	 */
	public boolean insert(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		lock.lock();
		
		try {
			BTreeStack stack = traverse(key, kOff, kLen);
			
			BTreeNode leaf = stack.peek();
			if(leaf.insert(key, kOff, kLen, value, vOff, vLen))	// 값을 추가한다.
				return true;
			
			return split(key, kOff, kLen, value, vOff, vLen, stack);
		}
		finally {
			lock.unlock();
		}
	}
	
	public boolean update(byte[] key, int kOff, int kLen, byte[] value, int vOff, int vLen) throws TQKException {
		lock.lock();
		
		try {
			BTreeStack stack = traverse(key, kOff, kLen);
			
			BTreeNode leaf = stack.peek();
			if(leaf.update(key, kOff, kLen, value, vOff, vLen))	// 값을 갱신한다.
				return true;
			
			// When the new value no longer fits, the old entry is removed and the new one is
			// placed through split.
			leaf.delete(key, kOff, kLen);
			
			return split(key, kOff, kLen, value, vOff, vLen, stack);
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * A missing key changes nothing; merging runs only after an actual removal leaves the leaf
	 * underflowed.
	 */
	public void delete(byte[] key, int off, int len) throws TQKException {
		lock.lock();
		
		try {
			BTreeStack stack = traverse(key, off, len);
			
			BTreeNode leaf = stack.peek();
			if(leaf.delete(key, off, len)) {
				if(leaf.isUnderflow()) {
					merge(stack);
				}
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Follows each inner node's link, the first child as set when a root is made, down to the
	 * leftmost leaf.
	 */
	public BTreeNode getFirstLeafNode() throws TQKException {
		lock.lock();
		
		try {
			BTreeNode firstNode = root;
			while(!firstNode.isLeaf()) {
				int nodeID = firstNode.getLink();
				
				if(nodeID < 0) {
					throw new TQKException("트리에서 엔트리를 찾는 도중 에러가 발생하였습니다.");
				}
				
				firstNode = loadNode(nodeID);
			}
			
			return firstNode;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Saves changed cached blocks and then empties the cache, so later loads reread from the file;
	 * it takes no lock itself.
	 */
	public void writeCache() throws TQKException {
		BlockCache.BlockIterator iter = cache.getIterator();
		
		while(iter.hasNext()) {
			Block block = iter.next();
			if(block.getChanged()) {
				file.write(block);
			}
		}
		
		cache.clear();
	}
	
	public void writeFree() throws TQKException {
		if(free != null && free.getChanged())
			file.write(free);
	}
	
	public void flush() throws TQKException {
		lock.lock();
		
		try {
			// The root is written unconditionally, as the root field may hold a block the cache no
			// longer has; then come cached blocks, the header with current root and free ids, and
			// the free-list head.
			file.write(root);
			
			writeCache();
			writeHeader();
			writeFree();
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Discards cached changes unwritten, empties the file and starts over with lastID -1 and a new
	 * root leaf with id 0.
	 */
	public void clear() throws TQKException {
		lock.lock();
		
		try {
			cache.clear();
			
			file.clear();
			
			initHeader();
		}
		finally {
			lock.unlock();
		}
	}
	
	public void close() throws TQKException {
		lock.lock();
		
		try {
			// flush takes the same lock again, which a ReentrantLock allows.
			flush();
			file.close();
		}
		finally {
			lock.unlock();
		}
	}
}
