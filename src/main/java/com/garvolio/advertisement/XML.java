/*
 * Holds one node of an XML tree: its element name, its text and its ordered child nodes, with
 * lookups that search only the direct children by name.
 */
package com.garvolio.advertisement;

import java.util.Vector;

//XML树中的一个节点：名称，文本和子节点
public class XML {
	String name = "";
	/**
	 * Text is kept in a builder so it can be appended in pieces; getText returns its contents at
	 * the time of the call.
	 */
	StringBuilder text = new StringBuilder();
	Vector<XML> children = new Vector<XML>();

	public String getName() {
		return name;
	}

	public String getText() {
		return text.toString();
	}

	public int getChildrenLength() {
		return children.size();
	}

	public XML getChild(int i) {
		return children.elementAt(i);
	}

	// 第一个名为name的子节点，没有则返回null
	public XML find1stByName(String name) {
		for (XML child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	// 所有名为name的子节点
	public Vector<XML> findByName(String name) {
		// When no child matches, this returns an empty vector, never null.
		Vector<XML> found = new Vector<XML>();
		for (XML child : children) {
			if (child.name.equals(name)) {
				found.add(child);
			}
		}
		return found;
	}
}
