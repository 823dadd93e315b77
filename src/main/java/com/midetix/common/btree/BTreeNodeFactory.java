/*
 * Adds the creation of a new leaf or inner node for an id, without stored bytes.
 */
package com.midetix.common.btree;

import com.midetix.common.BlockFactory;
import com.midetix.common.TQKException;

public interface BTreeNodeFactory extends BlockFactory {
	BTreeNode create(int id, boolean leaf) throws TQKException;
}
