/*
 * Edits nodes of three layouts directly: the empty-value factory, and the caller's variable and
 * fixed factories from BTreeTest. Each node is then rebuilt from a copy of its page bytes through
 * the same factory, and its entries are compared with what the edits should have left. Entries are
 * compared as hex key=value strings, so a failing assertion shows the bytes.
 */
package com.midetix.common.btree;

import static com.midetix.common.btree.BTreeTest.hex;
import static com.midetix.common.btree.BTreeTest.key;
import static org.junit.Assert.*;

import com.midetix.common.util.vector.ByteVector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Job 9: editing nodes directly, in each layout, and reading them back from their pages.
public class BTreeNodeTest {
	private static List<String> entries(BTreeNode node) {
		List<String> list = new ArrayList<String>();
		// Gives each entry the same hex key=value form that expected() builds.
		for (int i = 0; i < node.getCount(); i++) list.add(hex(node.getKey(i)) + "=" + hex(node.getValue(i)));
		return list;
	}

	private static List<String> expected(int valueLength, int... ids) {
		List<String> list = new ArrayList<String>();
		// Each value is cut to the layout's value length, so with length 0 an expected entry is
		// the hex key followed by a bare equals sign.
		for (int i : ids) list.add(hex(key(i)) + "=" + hex(Arrays.copyOf(value(i), valueLength)));
		return list;
	}

	private static byte[] value(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	private static BTreeNode readBack(BTreeNodeFactory factory, BTreeNode node) throws Exception {
		// The page array is cloned, so the rebuilt node shares no bytes with the node it is
		// compared against.
		return (BTreeNode) factory.create(node.getID(), node.getData().array.clone());
	}

	@Test
	public void editsHoldWhenReadBackFromData() throws Exception {
		int size = BTreeNode.MIN_SIZE;
		for (BTreeNodeFactory factory : Arrays.asList(new VariableKeyEmptyValueTreeNodeFactory(size), BTreeTest.variable(size),
				BTreeTest.fixed(size, key(0).length, 4))) {
			// The empty-value layout stores no values, so its entries pass value length 0 and the
			// other layouts pass 4.
			int vl = (factory instanceof VariableKeyEmptyValueTreeNodeFactory) ? 0 : 4;
			BTreeNode left = factory.create(1, true), right = factory.create(2, true);
			for (int i : new int[] { 0, 2, 4 }) assertTrue(left.append(key(i), 0, key(i).length, value(i), 0, vl));
			for (int i : new int[] { 10, 12 }) assertTrue(right.append(key(i), 0, key(i).length, value(i), 0, vl));

			// Both adds of key 6 must succeed, and the expected list holds value 6, so the second
			// add replaces the first; checkInsert of key 0 returns true yet the list keeps value
			// 0.
			assertTrue(left.add(key(6), 0, key(6).length, value(5), 0, vl));
			assertTrue(left.add(key(6), 0, key(6).length, value(6), 0, vl));
			assertTrue(left.checkInsert(key(0), 0, key(0).length, value(9), 0, vl));
			assertEquals(expected(vl, 0, 2, 4, 6), entries(left));

			ByteVector mid = new ByteVector();
			// Each rotation takes one new key and moves entries between the siblings, and mid
			// receives the new separator; the contents of both nodes are checked only after they
			// are read back from their pages.
			assertTrue(left.rotateRight(key(3), 0, key(3).length, value(3), 0, vl, right, mid));
			assertEquals(hex(key(4)), hex(Arrays.copyOfRange(mid.array, mid.off, mid.off + mid.len)));
			assertTrue(right.rotateLeft(key(11), 0, key(11).length, value(11), 0, vl, left, mid));
			assertEquals(hex(key(6)), hex(Arrays.copyOfRange(mid.array, mid.off, mid.off + mid.len)));
			assertEquals(expected(vl, 0, 2, 3, 4, 6), entries(readBack(factory, left)));
			assertEquals(expected(vl, 10, 11, 12), entries(readBack(factory, right)));

			BTreeNode internal = factory.create(3, false);
			internal.setLink(1);
			// In an internal node the 4-byte value is a child ID: value(2) is child 2 and value(4)
			// is child 4, and link 1 is the child to the left of every separator.
			internal.insert(key(6), 0, key(6).length, value(2), 0, 4);
			internal.insert(key(12), 0, key(12).length, value(4), 0, 4);
			// A longer key where the layout allows one; it still sorts between key 6 and key 8.
			byte[] changed = (internal instanceof BTreeNodeFixed) ? key(7) : Arrays.copyOf(key(7), key(7).length + 5);
			// Replaces separator 6. The checks after the read-back show that child 2 stays beside
			// the new key.
			assertTrue(internal.changeNodeKey(key(6), 0, key(6).length, changed, 0, changed.length));
			if (vl == 0) {
				// Read back directly, the page's own value length holds, not the argument.
				BTreeNode direct = new BTreeNodeVariableKey(3, size, 0, internal.getData().array.clone());
				assertEquals(entries(internal), entries(direct));
			}
			internal = readBack(factory, internal);
			assertEquals(Arrays.asList(hex(changed) + "=" + hex(value(2)), hex(key(12)) + "=" + hex(value(4))), entries(internal));
			assertEquals(1, internal.getLink());
			// A key equal to the separator routes left to link child 1; key 8 sorts after key 7
			// and its longer form, so it reaches child 2.
			assertEquals(1, internal.next(changed, 0, changed.length));
			assertEquals(2, internal.next(key(8), 0, key(8).length));

			// An internal right node with no entries left still holds its child in link; merging
			// brings the separator down with that child.
			BTreeNode empty = factory.create(4, false);
			empty.setLink(5);
			assertTrue(internal.merge(empty, new ByteVector(key(13), 0, key(13).length)));
			// Key 14 sorts after separator 13, so it must reach child 5, which came over from the
			// link of the emptied node.
			assertEquals(5, internal.next(key(14), 0, key(14).length));
		}
	}
}
