/*
 * A generic tree node holding non-null data, an ordered list of children and a link back to its
 * parent. Children are created only through addChild, which sets the parent link. A node built
 * directly by the constructor is therefore a root with a null parent.
 */
package com.zennenia.tc.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class LinkedTreeNode<T> {
	private final T data;
	private final List<LinkedTreeNode<T>> children;
	private LinkedTreeNode<T> parent = null;  // may be null

	public LinkedTreeNode(T data) {
		this.data = Objects.requireNonNull(data);
		this.children = new ArrayList<LinkedTreeNode<T>>();
	}
	
	public LinkedTreeNode<T> addChild(T childData) {
		LinkedTreeNode<T> childNode = new LinkedTreeNode<T>(childData);
		childNode.parent = this; 
		this.children.add(childNode);
		return childNode;
	}

	public T getData() {
		return this.data;
	}
	
	public LinkedTreeNode<T> getParentNode() {
		return this.parent;
	}
	
	public List<LinkedTreeNode<T>> getChildren() {
		// Returns a copy, so callers cannot add or remove children except through addChild.
		return new ArrayList<LinkedTreeNode<T>>(children);
	}
	
	public int getChildrenCount() {
		return children.size();
	}
	
	public void sort(Comparator<? super LinkedTreeNode<T>> comparator) {
		// Reorders only this node's direct children; deeper levels keep their order.
		children.sort(comparator);
	}
	
	@Override
	public String toString() {
		return data.toString();
	}
}
