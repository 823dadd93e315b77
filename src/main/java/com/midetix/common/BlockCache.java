package com.midetix.common;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps at most size blocks by ID and drops the least recently used one; get counts as a use.
 */
public class BlockCache {
	private final int size;
	private final LinkedHashMap<Integer, Block> blocks = new LinkedHashMap<Integer, Block>(16, 0.75f, true);

	public BlockCache(int size) {
		this.size = size;
	}

	/**
	 * Returns the block dropped to stay within size, or null. An ID already cached is replaced and
	 * nothing is dropped.
	 */
	public Block add(int id, Block block) {
		if (blocks.put(id, block) != null || blocks.size() <= size) {
			return null;
		}
		Iterator<Block> eldest = blocks.values().iterator();
		Block dropped = eldest.next();
		eldest.remove();
		return dropped;
	}

	public Block get(int id) {
		return blocks.get(id);
	}

	public void remove(int id) {
		blocks.remove(id);
	}

	public void clear() {
		blocks.clear();
	}

	public BlockIterator getIterator() {
		return new BlockIterator();
	}

	public class BlockIterator {
		private final Iterator<Block> iterator = blocks.values().iterator();

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Block next() {
			return iterator.next();
		}
	}
}
