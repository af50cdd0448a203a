package com.obrovex.alr;

import com.obrovex.formats.AlContent;

import java.util.ArrayList;

/**
 * One node of the contents tree. Nodes are built in list order, so a node's id is its index in
 * the content list, and AlContent.iType is its level: the children of a node are the entries
 * after it with a deeper level, up to the next entry of its own level or higher. All nodes start
 * collapsed.
 */
public class AlOneContentNode {
	public int id;
	private AlOneContentNode parent = null;
	private boolean hasChildren = false;
	private boolean expanded = false;

	public static ArrayList<AlOneContentNode> initAllNode(ArrayList<AlContent> content) {
		ArrayList<AlOneContentNode> all = new ArrayList<AlOneContentNode>(content.size());
		for (int i = 0; i < content.size(); i++) {
			AlOneContentNode n = new AlOneContentNode();
			n.id = i;
			// The parent is the nearest earlier entry with a smaller level, found on the chain
			// of the previous entry and its ancestors.
			AlOneContentNode p = i > 0 ? all.get(i - 1) : null;
			while (p != null && content.get(p.id).iType >= content.get(i).iType)
				p = p.parent;
			if (p != null) {
				n.parent = p;
				p.hasChildren = true;
			}
			all.add(n);
		}
		return all;
	}

	public static void collapseAll(ArrayList<AlOneContentNode> all) {
		for (AlOneContentNode n : all)
			n.expanded = false;
	}

	public static void expandAll(ArrayList<AlOneContentNode> all) {
		for (AlOneContentNode n : all)
			n.expanded = n.hasChildren;
	}

	/**
	 * Expands every ancestor of the node, so that it is visible.
	 */
	public static void expantToNodeId(ArrayList<AlOneContentNode> all, int id) {
		if (id < 0 || id >= all.size())
			return;
		for (AlOneContentNode n = all.get(id).parent; n != null; n = n.parent)
			n.expanded = true;
	}

	/**
	 * Fills visibleIds with the ids of the nodes whose ancestors are all expanded, in list order.
	 */
	public static void setVisibleArray(ArrayList<AlOneContentNode> all, ArrayList<Integer> visibleIds) {
		visibleIds.clear();
		for (AlOneContentNode n : all) {
			AlOneContentNode p = n.parent;
			while (p != null && p.expanded)
				p = p.parent;
			if (p == null)
				visibleIds.add(n.id);
		}
	}

	public static AlOneContentNode getNodeById(ArrayList<AlOneContentNode> all, int id) {
		return all.get(id);
	}

	/**
	 * Expands or collapses the node; false for a leaf, which has nothing to toggle.
	 */
	public boolean pressNode() {
		if (!hasChildren)
			return false;
		expanded = !expanded;
		return true;
	}

	/**
	 * 2 for a collapsed node with children, 3 for an expanded one, 1 for a leaf.
	 */
	public int getImageType() {
		return hasChildren ? (expanded ? 3 : 2) : 1;
	}
}
