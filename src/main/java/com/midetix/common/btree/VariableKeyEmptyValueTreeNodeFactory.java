/*
 * Creates variable-key nodes of one page size: leaves carry no value bytes, and internal nodes
 * carry 4-byte child IDs.
 */
package com.midetix.common.btree;

import com.midetix.common.TQKException;

/**
 * 가변 길이의 키를 사용하는 트리 노드의 팩토리 구현
 */
public class VariableKeyEmptyValueTreeNodeFactory implements BTreeNodeFactory {

	//해당 팩토리에서 생성하는 트리 노드의 크기
	private int nodeLength;

	public VariableKeyEmptyValueTreeNodeFactory(int nodeLength) {
		this.nodeLength = nodeLength;
	}
	
	@Override
	public int getSize() {
		return nodeLength;
	}

	@Override
	public BTreeNode create(int nodeID, byte[] array) throws TQKException {
		// Byte 0 of a page is the node's leaf flag, and 1 selects the leaf layout; the node then
		// takes its value length from the page header.
		if (array[0] == 1) {
			return new BTreeNodeVariableKey(nodeID, nodeLength, 0, array);
		}
		else {
			return new BTreeNodeVariableKey(nodeID, nodeLength, 4, array);
		}
	}

	@Override
	public BTreeNode create(int nodeID, boolean isLeaf) throws TQKException {
		if (isLeaf) {
			return new BTreeNodeVariableKey(nodeID, nodeLength, 0, isLeaf);
		}
		else {
			return new BTreeNodeVariableKey(nodeID, nodeLength, 4, isLeaf);
		}
	}

}
