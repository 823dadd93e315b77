import com.midetix.common.btree.BTree;
import com.midetix.common.btree.BTreeNode;
import com.midetix.common.btree.VariableKeyEmptyValueTreeNodeFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Adds words to a tree file and prints every key in order.
 * Run after the build: java -cp target/classes examples/BTreeExample.java <tree-file> <word>...
 */
public class BTreeExample {
	public static void main(String[] args) throws Exception {
		String name = args[0];
		// The tree file is kept in pieces name.0, name.1, ...; the first one tells whether it exists.
		boolean create = !new File(name + ".0").exists();
		BTree tree = new BTree(create, name, 1024 * 1024, 64, new VariableKeyEmptyValueTreeNodeFactory(BTreeNode.DEFAULT_SIZE));

		byte[] empty = new byte[0];
		for (int i = 1; i < args.length; i++) {
			byte[] key = args[i].getBytes(StandardCharsets.UTF_8);
			if (!tree.exist(key, 0, key.length)) {
				tree.insert(key, 0, key.length, empty, 0, 0);
			}
		}

		for (BTreeNode leaf = tree.getFirstLeafNode(); leaf != null; leaf = tree.loadNode(leaf.getLink())) {
			for (int i = 0; i < leaf.getCount(); i++) {
				System.out.println(new String(leaf.getKey(i), StandardCharsets.UTF_8));
			}
		}
		tree.close();
	}
}
