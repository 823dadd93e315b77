/*
 * Runs the tree's public operations against files in a temporary folder and checks most results by
 * walking the leaf chain, which must list the keys in ascending unsigned byte order. Besides the
 * library's empty-value factory, helpers build two factories as a caller would, one fixed and one
 * variable. Shuffles use fixed seeds, so each run inserts and deletes in the same order and the
 * expected walk is just the sorted ids. reopen closes the tree and opens the same name without
 * create, so those checks see only what the files hold.
 */
package com.midetix.common.btree;

import static org.junit.Assert.*;

import com.midetix.common.TQKException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BTreeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final byte[] EMPTY = new byte[0];

	/** A caller's factory for fixed-length entries; internal nodes hold 4-byte child IDs. */
	static BTreeNodeFactory fixed(final int size, final int keyLength, final int valueLength) {
		return new BTreeNodeFactory() {
			public int getSize() {
				return size;
			}
			public BTreeNode create(int id, byte[] data) throws TQKException {
				// The first page byte is taken as the leaf flag: 1 selects the caller's value
				// length, and any other value selects the 4-byte child ID width.
				return new BTreeNodeFixed(id, size, keyLength, data[0] == 1 ? valueLength : 4, data);
			}
			public BTreeNode create(int id, boolean leaf) throws TQKException {
				return new BTreeNodeFixed(id, size, keyLength, leaf ? valueLength : 4, leaf);
			}
		};
	}

	/** A caller's factory for variable-length keys and values. */
	static BTreeNodeFactory variable(final int size) {
		return new BTreeNodeFactory() {
			public int getSize() {
				return size;
			}
			public BTreeNode create(int id, byte[] data) throws TQKException {
				return new BTreeNodeVariable(id, size, data);
			}
			public BTreeNode create(int id, boolean leaf) throws TQKException {
				return new BTreeNodeVariable(id, size, leaf);
			}
		};
	}

	static byte[] key(int i) {
		// The number is zero-padded to eight digits, so byte order matches number order (key 9
		// sorts before key 10), and every key is 20 bytes long, which the fixed layout needs.
		return String.format("key-%08d-padding", i).getBytes(StandardCharsets.US_ASCII);
	}

	static List<Integer> shuffled(int n, long seed) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) list.add(i);
		// The Random is seeded, so shuffled(3000, 1) gives the same list each time it is called;
		// the tests rely on this to rebuild expected lists.
		Collections.shuffle(list, new Random(seed));
		return list;
	}

	private String name() {
		return new File(folder.getRoot(), "tree").getPath();
	}

	private BTree create(BTreeNodeFactory factory) throws TQKException {
		// create is true, so any earlier pieces of this name are removed. The arguments are 1 MiB
		// pieces and a 64-node cache.
		return new BTree(true, name(), 1 << 20, 64, factory);
	}

	private BTree reopen(BTree tree, BTreeNodeFactory factory) throws TQKException {
		tree.close();
		// The old instance is closed before the new one opens the same pieces; with create false,
		// the file must already exist.
		return new BTree(false, name(), 1 << 20, 64, factory);
	}

	private static void insertKeys(BTree tree, List<Integer> ids) throws TQKException {
		for (int i : ids) {
			byte[] k = key(i);
			assertTrue(tree.insert(k, 0, k.length, EMPTY, 0, 0));
		}
	}

	/** Every key along the leaf chain, with its value where the value is not empty. */
	static List<String> walk(BTree tree) throws TQKException {
		List<String> keys = new ArrayList<String>();
		// Leaves are chained through link, and the walk stops when loadNode returns null past the
		// last leaf.
		for (BTreeNode leaf = tree.getFirstLeafNode(); leaf != null; leaf = tree.loadNode(leaf.getLink())) {
			for (int i = 0; i < leaf.getCount(); i++) {
				byte[] v = leaf.getValue(i);
				// An empty value adds nothing after the hex key, so walks of empty-value trees
				// compare directly with keyList.
				keys.add(hex(leaf.getKey(i)) + (v.length == 0 ? "" : "=" + hex(v)));
			}
		}
		return keys;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Formatter prints a negative Byte as its unsigned value, so (byte) 0x80 gives 80, not
		// ffffff80.
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static List<String> keyList(List<Integer> ids) {
		List<Integer> sorted = new ArrayList<Integer>(ids);
		// Because key() zero-pads, sorting the ids numerically gives the same order the tree walk
		// must produce.
		Collections.sort(sorted);
		List<String> keys = new ArrayList<String>();
		for (int i : sorted) keys.add(hex(key(i)));
		return keys;
	}

	// Job 1
	@Test
	public void insertSplitsNodesAndGrowsLevels() throws Exception {
		BTree tree = create(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE));
		// A new tree is a single leaf at level 1; the test expects 3000 keys on 1024-byte nodes to
		// split into at least 3 levels.
		assertEquals(1, tree.getLevel());
		insertKeys(tree, shuffled(3000, 1));
		assertTrue(tree.getLevel() >= 3);
		assertEquals(keyList(shuffled(3000, 1)), walk(tree));
	}

	// Job 2
	@Test
	public void findExistAndFindNode() throws Exception {
		BTree tree = create(variable(BTreeNode.MIN_SIZE));
		for (int i = 0; i < 500; i += 2) {
			byte[] k = key(i);
			// The value is the key number as a 4-byte big-endian int. Only even numbers go in, so
			// key 251 is absent and key 250 decodes back to 250.
			tree.insert(k, 0, k.length, ByteBuffer.allocate(4).putInt(i).array(), 0, 4);
		}
		byte[] present = key(250), absent = key(251);
		assertEquals(250, ByteBuffer.wrap(tree.find(present, 0, present.length)).getInt());
		assertNull(tree.find(absent, 0, absent.length));
		assertTrue(tree.exist(present, 0, present.length));
		assertFalse(tree.exist(absent, 0, absent.length));
		// findNode must return the leaf that holds the key, not an internal node on the path to
		// it.
		BTreeNode leaf = tree.findNode(present, 0, present.length);
		assertTrue(leaf.isLeaf());
		assertTrue(leaf.isExist(present, 0, present.length));
	}

	// Job 3
	@Test
	public void updateMovesLongerValuesBySplitting() throws Exception {
		BTree tree = create(variable(BTreeNode.MIN_SIZE));
		for (int i = 0; i < 300; i++) {
			byte[] k = key(i);
			tree.insert(k, 0, k.length, new byte[4], 0, 4);
		}
		int level = tree.getLevel();
		for (int i = 0; i < 300; i++) {
			byte[] k = key(i), v = new byte[100];
			Arrays.fill(v, (byte) i);
			assertTrue(tree.update(k, 0, k.length, v, 0, v.length));
		}
		// Growing all 300 values from 4 to 100 bytes no longer fits the old leaves, so the tree
		// must split and gain a level; the finds below show that each update replaced its value.
		assertTrue(tree.getLevel() > level);
		for (int i = 0; i < 300; i++) {
			byte[] k = key(i), v = new byte[100];
			Arrays.fill(v, (byte) i);
			assertArrayEquals(v, tree.find(k, 0, k.length));
		}
	}

	// Job 4: a tree of 3 levels emptied again drops to level 1 and hands its freed IDs out again.
	@Test
	public void deleteMergesShrinksAndReusesFreedIds() throws Exception {
		BTree tree = create(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE));
		insertKeys(tree, shuffled(3000, 2));
		assertTrue(tree.getLevel() >= 3);
		// lastID is taken as the highest node ID handed out. It must be the same after the tree is
		// emptied and 2000 keys are inserted, so every new node reused a freed ID.
		int lastID = tree.lastID;
		List<Integer> ids = shuffled(3000, 3);
		for (int n = 0; n < ids.size(); n++) {
			byte[] k = key(ids.get(n));
			tree.delete(k, 0, k.length);
			assertFalse(tree.exist(k, 0, k.length));
			// At n = 1500, 1501 keys have been deleted, and the walk must list exactly the 1499
			// ids after them, in key order.
			if (n == 1500) assertEquals(keyList(ids.subList(n + 1, ids.size())), walk(tree));
		}
		assertEquals(1, tree.getLevel());
		// An emptied tree still has one leaf, with zero entries, rather than no first leaf.
		assertEquals(0, tree.getFirstLeafNode().getCount());
		insertKeys(tree, shuffled(2000, 4));
		assertEquals(lastID, tree.lastID);
	}

	// Job 5: entries, level and free list survive close and reopen; a small cache writes what it drops.
	@Test
	public void reopenKeepsEntriesLevelAndFreeList() throws Exception {
		BTreeNodeFactory factory = new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE);
		BTree tree = new BTree(true, name(), 1 << 20, 8, factory);
		List<Integer> ids = shuffled(3000, 5);
		insertKeys(tree, ids);
		for (int i : ids.subList(0, 2500)) tree.delete(key(i), 0, key(i).length);
		int level = tree.getLevel(), lastID = tree.lastID;
		// flush comes before reopen; reopen then closes the tree.
		tree.flush();
		tree = reopen(tree, factory);
		assertEquals(level, tree.getLevel());
		assertEquals(keyList(ids.subList(2500, 3000)), walk(tree));
		// Fewer nodes than were freed, so all of them come from the reloaded free list.
		insertKeys(tree, ids.subList(0, 1000));
		assertEquals(lastID, tree.lastID);
		List<Integer> kept = new ArrayList<Integer>(ids.subList(0, 1000));
		kept.addAll(ids.subList(2500, 3000));
		// A second reopen checks that the nodes filled from reused IDs were written as well.
		assertEquals(keyList(kept), walk(reopen(tree, factory)));
	}

	// Job 6
	@Test
	public void clearEmptiesTheTree() throws Exception {
		BTreeNodeFactory factory = new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE);
		BTree tree = create(factory);
		insertKeys(tree, shuffled(2000, 6));
		// After clear the tree must still work: level 1, an empty first leaf, no old keys, and new
		// inserts survive a reopen.
		tree.clear();
		assertEquals(1, tree.getLevel());
		assertEquals(0, tree.getFirstLeafNode().getCount());
		assertFalse(tree.exist(key(5), 0, key(5).length));
		insertKeys(tree, Arrays.asList(7));
		assertEquals(keyList(Arrays.asList(7)), walk(reopen(tree, factory)));
	}

	// Job 7
	@Test
	public void leafChainWalksKeysInOrderAndLeafPositions() throws Exception {
		BTree tree = create(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE));
		List<Integer> even = new ArrayList<Integer>();
		for (int i = 0; i < 1000; i += 2) even.add(i);
		Collections.shuffle(even, new Random(7));
		insertKeys(tree, even);
		assertEquals(keyList(even), walk(tree));

		// Only even keys were stored, so the odd key 501 falls between 500 and 502 and tests both
		// neighbour lookups.
		byte[] k = key(501);
		BTreeNode leaf = tree.findNode(k, 0, k.length);
		// lessThan gives the index of the largest key below, and moreThan the smallest key above;
		// for an absent key, findIndex must equal lessThan's index.
		int below = leaf.lessThan(k, 0, k.length), above = leaf.moreThan(k, 0, k.length);
		assertArrayEquals(key(500), leaf.getKey(below));
		assertArrayEquals(key(502), leaf.getKey(above));
		assertEquals(below, leaf.findIndex(k, 0, k.length));
		byte[] exact = key(502);
		// For a stored key, moreThan returns that key's own index and lessThan the one before it,
		// so moreThan means at or above and lessThan strictly below.
		assertEquals(above, leaf.moreThan(exact, 0, exact.length));
		assertEquals(above - 1, leaf.lessThan(exact, 0, exact.length));
		byte[] last = key(998);
		// Nothing in the last leaf is above key 999, so moreThan returns -1.
		assertEquals(-1, tree.findNode(last, 0, last.length).moreThan(key(999), 0, key(999).length));
	}

	// Job 8: the caller's own factories for both other layouts, at the smallest and largest node size.
	@Test
	public void fixedAndVariableLayoutsThroughCallerFactories() throws Exception {
		for (int size : new int[] { BTreeNode.MIN_SIZE, BTreeNode.MAX_SIZE }) {
			for (BTreeNodeFactory factory : Arrays.asList(fixed(size, key(0).length, 4), variable(size))) {
				BTree tree = create(factory);
				// The seed is the node size, so each size inserts in its own order.
				List<Integer> ids = shuffled(3000, size);
				for (int i : ids) tree.insert(key(i), 0, key(i).length, ByteBuffer.allocate(4).putInt(i).array(), 0, 4);
				for (int i : ids.subList(0, 1000)) tree.delete(key(i), 0, key(i).length);
				tree = reopen(tree, factory);
				for (int i : ids) {
					byte[] v = tree.find(key(i), 0, key(i).length);
					// The first 1000 shuffled ids were deleted, so their finds return null and
					// every other find returns its own number.
					if (ids.indexOf(i) < 1000) assertNull(v);
					else assertEquals(i, ByteBuffer.wrap(v).getInt());
				}
				assertEquals(2000, walk(tree).size());
				tree.close();
			}
		}
	}

	// Job 10: 1000-byte pieces, so every 1024-byte node straddles a piece boundary.
	@Test
	public void treeFileInPiecesReadsBackAndClears() throws Exception {
		BTreeNodeFactory factory = new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE);
		BTree tree = new BTree(true, name(), 1000, 64, factory);
		insertKeys(tree, shuffled(2000, 10));
		tree.close();
		// Piece 5 exists only if the file grew past 5000 bytes, which the test expects 2000 keys
		// to need.
		assertTrue(new File(name() + ".5").exists());
		tree = new BTree(false, name(), 1000, 64, factory);
		assertEquals(keyList(shuffled(2000, 10)), walk(tree));
		tree.clear();
		tree.close();
		// What is left is the header and the empty root, which spans pieces 0 and 1.
		assertFalse(new File(name() + ".2").exists());
		// The 16-byte header plus one 1024-byte root make 1040 bytes: 1000 in piece 0 and 40 in
		// piece 1.
		assertEquals(16 + BTreeNode.MIN_SIZE, new File(name() + ".0").length() + new File(name() + ".1").length());
		assertEquals(0, walk(new BTree(false, name(), 1000, 64, factory)).size());
	}

	// Job 11
	@Test
	public void refusesBadInput() throws Exception {
		// Node sizes one below MIN_SIZE and one above MAX_SIZE must be refused when the tree is
		// built.
		for (int size : new int[] { BTreeNode.MIN_SIZE - 1, BTreeNode.MAX_SIZE + 1 }) {
			try {
				create(new VariableKeyEmptyValueTreeNodeFactory(size));
				fail("node size " + size);
			}
			catch (TQKException e) {
			}
		}
		BTree tree = create(variable(BTreeNode.MIN_SIZE));
		byte[] k = key(1), other = key(2);
		tree.insert(k, 0, k.length, new byte[4], 0, 4);
		try {
			tree.insert(k, 0, k.length, new byte[4], 0, 4);
			fail("duplicate key");
		}
		catch (TQKException e) {
		}
		try {
			tree.update(other, 0, other.length, new byte[4], 0, 4);
			fail("update of an absent key");
		}
		catch (TQKException e) {
		}
		try {
			// A 400-byte key is over the entry limit on 1024-byte nodes.
			byte[] big = new byte[400];
			tree.insert(big, 0, big.length, new byte[4], 0, 4);
			fail("entry over the limit");
		}
		catch (TQKException e) {
		}
		// A second file name holds an empty-value tree, whose entries must all have value length
		// 0.
		BTree empty = new BTree(true, name() + "2", 1 << 20, 64, new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE));
		try {
			empty.insert(k, 0, k.length, new byte[1], 0, 1);
			fail("value of the wrong length");
		}
		catch (TQKException e) {
		}
		// On 1024-byte nodes 332-byte keys go in; one byte more cannot go up as a separator and is
		// refused before the tree changes.
		byte[][] longKeys = new byte[3][332];
		for (int i = 0; i < 3; i++) {
			Arrays.fill(longKeys[i], (byte) (i + 1));
			assertTrue(empty.insert(longKeys[i], 0, 332, EMPTY, 0, 0));
		}
		try {
			empty.insert(new byte[333], 0, 333, EMPTY, 0, 0);
			fail("key too long for a separator");
		}
		catch (TQKException e) {
		}
		// After the refused insert, all three long keys are still found and the walk holds exactly
		// three entries.
		for (byte[] l : longKeys) assertTrue(empty.exist(l, 0, l.length));
		assertEquals(3, walk(empty).size());
		try {
			new BTree(false, name() + "-missing", 1 << 20, 64, variable(BTreeNode.MIN_SIZE));
			fail("missing tree file");
		}
		catch (TQKException e) {
		}
		// Opening a missing tree without create must not leave a piece 0 behind.
		assertFalse(new File(name() + "-missing.0").exists());
	}

	// Unsigned byte order, and a key before every longer key that it starts.
	@Test
	public void keysSortUnsignedWithPrefixesFirst() throws Exception {
		for (BTreeNodeFactory factory : Arrays.asList(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE), variable(BTreeNode.MIN_SIZE))) {
			BTree tree = create(factory);
			// Compared as unsigned bytes, 0x80 and 0xff come after 0x7f, and 7f comes before 7f00,
			// which comes before 7f0000.
			byte[][] keys = { { (byte) 0x80 }, { 0x7f }, { (byte) 0xff, 0 }, { 0x7f, 0 }, { (byte) 0xff }, { 0x7f, 0, 0 } };
			for (byte[] k : keys) tree.insert(k, 0, k.length, EMPTY, 0, 0);
			assertEquals(Arrays.asList("7f", "7f00", "7f0000", "80", "ff", "ff00"), walk(tree));
		}
	}

	// Each layout routes a key equal to a separator into the left subtree.
	@Test
	public void separatorKeyRoutesLeft() throws Exception {
		byte[] sep = key(5), after = key(6);
		for (BTreeNodeFactory factory : Arrays.asList(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE),
				variable(BTreeNode.MIN_SIZE), fixed(BTreeNode.MIN_SIZE, sep.length, 4))) {
			BTreeNode node = factory.create(0, false);
			node.setLink(1);
			node.insert(sep, 0, sep.length, new byte[] { 0, 0, 0, 2 }, 0, 4);
			// The key equal to separator 5 goes to link child 1, and key 6 goes to child 2, which
			// is stored with the separator.
			assertEquals(1, node.next(sep, 0, sep.length));
			assertEquals(2, node.next(after, 0, after.length));
		}
	}

	// Key offsets in a 65536-byte node pass 32767.
	@Test
	public void largestNodeHoldsManyKeys() throws Exception {
		BTreeNodeFactory factory = new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MAX_SIZE);
		BTree tree = create(factory);
		for (long i = 0; i < 200000; i++) {
			// Each key is a big-endian long, and the multiply and remainder scatter the keys
			// instead of inserting them in order.
			byte[] k = ByteBuffer.allocate(8).putLong(i * 7919 % 200003).array();
			tree.insert(k, 0, 8, EMPTY, 0, 0);
		}
		tree = reopen(tree, factory);
		for (long i = 0; i < 200000; i++) {
			byte[] k = ByteBuffer.allocate(8).putLong(i * 7919 % 200003).array();
			assertTrue(tree.exist(k, 0, 8));
		}
	}

	// Three small entries then large ones: a split in the middle of the count would leave the new
	// large entry no room on the right.
	@Test
	public void splitByBytesLeavesRoomForTheNewEntry() throws Exception {
		for (BTreeNodeFactory factory : Arrays.asList(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE), variable(BTreeNode.MIN_SIZE))) {
			BTree tree = create(factory);
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < 7; i++) {
				// Keys 0 to 2 are 1 byte and keys 3 to 6 are 300 bytes. The fill byte rises with
				// i, so the walk must match insertion order.
				byte[] k = new byte[i < 3 ? 1 : 300];
				Arrays.fill(k, (byte) i);
				tree.insert(k, 0, k.length, EMPTY, 0, 0);
				keys.add(hex(k));
			}
			assertEquals(keys, walk(tree));
		}
	}

	// Entries of widely different lengths, near the entry limit: every split must leave room for the
	// new entry, and a leaf or internal node that empties must still merge with its own siblings.
	@Test
	public void entriesOfMixedLengthsSurviveSplitsAndMerges() throws Exception {
		for (BTreeNodeFactory factory : Arrays.asList(new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.MIN_SIZE), variable(BTreeNode.MIN_SIZE))) {
			// Keys may be up to 330 bytes when values are empty and up to 150 bytes when random
			// values of up to 149 bytes are added.
			boolean values = !(factory instanceof VariableKeyEmptyValueTreeNodeFactory);
			BTree tree = create(factory);
			TreeMap<String, byte[][]> expected = new TreeMap<String, byte[][]>();
			Random random = new Random(11);
			for (int step = 0; step < 8000; step++) {
				byte[] k = new byte[1 + random.nextInt(values ? 150 : 330)], v = new byte[values ? random.nextInt(150) : 0];
				random.nextBytes(k);
				random.nextBytes(v);
				// Steps run in phases of 2000: steps 0 to 1999 and 4000 to 5999 insert about 70%
				// of the time, and the other two phases 30%, so the tree grows, shrinks, grows and
				// shrinks.
				if (random.nextInt(10) < ((step / 2000) % 2 == 0 ? 7 : 3)) {
					// putIfAbsent skips a random key that is already stored, since inserting a
					// duplicate throws.
					if (expected.putIfAbsent(hex(k), new byte[][] { k, v }) == null) tree.insert(k, 0, k.length, v, 0, v.length);
				}
				else if (!expected.isEmpty()) {
					// Hex strings sort like the unsigned bytes they encode, so this picks the
					// first stored key at or after the random one, wrapping to the smallest; every
					// delete therefore hits an existing key.
					Map.Entry<String, byte[][]> e = expected.ceilingEntry(hex(k));
					byte[] existing = ((e == null) ? expected.firstEntry() : e).getValue()[0];
					tree.delete(existing, 0, existing.length);
					expected.remove(hex(existing));
				}
			}
			List<String> keys = new ArrayList<String>();
			for (byte[][] e : expected.values())
				keys.add(hex(e[0]) + (e[1].length == 0 ? "" : "=" + hex(e[1])));
			assertEquals(keys, walk(reopen(tree, factory)));
		}
	}
}
