package com.midetix.common.btree;

/**
 * B트리의 탐색시 사용하는 스택
 */
public class BTreeStack {
	
	//트리의 노드가 들어가는 배열 스택
	private BTreeNode[] stack;

	//현재 스택 포인터의 위치
	private int top;
	
	public BTreeStack(int size) {
		stack = new BTreeNode[size];
		top = -1;
	}
	
	/**
	 * 스택에 현재 노드 저장
	 * @param node
	 */
	public void push(BTreeNode node) {
		// A full stack silently drops the node, so size must cover the tree height.
		if (top == stack.length - 1) return;
		top = top + 1;
		stack[top] = node;
	}

	/**
	 * 스택에 저장된 값의 반환
	 * @return
	 */
	public BTreeNode pop() {
		BTreeNode current = peek();
		
		if(current != null) {
			stack[top] = null;
			top = top - 1;
		}
		return current;
	}
	
	/**
	 * 인덱스를 내리지 않고 스택의 값만 반환 
	 * @return
	 */
	public BTreeNode peek() {
		if (top < 0) {
			return null;
		}
		return stack[top];
	}
	
	/**
	 * 현재 상태를 복제하여 반환하는 메소드
	 * @return
	 */
	@Override
	public BTreeStack clone() {
		BTreeStack s = new BTreeStack(stack.length);
		// Copies node references, so both stacks share the same node objects.
		System.arraycopy(stack, 0, s.stack, 0, stack.length);
		s.top = top;
		return s;
	}
	
	/**
	 * 스택을 초기화한다.
	 * @param size
	 */
	public void clear(int size) {
		// Reallocates only on a size change; otherwise the stack is emptied by resetting top.
		if (size != stack.length) {
			stack = new BTreeNode[size];
		}
		top = -1;
	}
}
