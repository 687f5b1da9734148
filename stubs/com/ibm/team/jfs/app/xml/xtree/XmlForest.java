/* Stand-in for the JFS framework's XmlForest (host absent): the paths of a document merged into one tree of states,
 * matched against the stream of SAX events. */
package com.ibm.team.jfs.app.xml.xtree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class XmlForest {
	/** The state before the root element. */
	protected final XmlTreeNode root = new XmlTreeNode("", "");
	private XmlTreeNode documentRoot;

	public XmlTreeNode getDocumentRoot() {
		return documentRoot;
	}

	public void setDocumentRoot(XmlTreeNode documentRoot) {
		this.documentRoot = documentRoot;
	}

	public void graft(XmlPath path) {
		graft(root, path);
	}

	/** Adds the path's steps below {@code state}, sharing equal steps; the last state gets the path's name. */
	protected static void graft(XmlTreeNode state, XmlPath path) {
		if (path.size() == 0)
			return;
		for (int i = 0; i < path.size(); i++) {
			XmlPathNode step = path.get(i);
			XmlTreeNode next = null;
			for (XmlTreeNode c : state.children)
				if (c.descendant == step.descendant && c.nodeName.equals(step.nodeName) && c.namespace.equals(step.namespace))
					next = c;
			if (next == null) {
				next = new XmlTreeNode(step.nodeName, step.namespace);
				next.descendant = step.descendant;
				state.children.add(next);
			}
			state = next;
		}
		state.names.add(path.getAlternateName());
	}

	/**
	 * The states reached by consuming {@code event} from {@code parents} (null: the document level). For elements the
	 * result also holds carrier states that keep "//" steps open for the element's descendants; they are never matches.
	 */
	public List<XmlTreeNode> matches(List<XmlTreeNode> parents, XmlTreeNode event) {
		List<XmlTreeNode> from = parents != null ? parents : new ArrayList<XmlTreeNode>();
		if (parents == null)
			from.add(root);
		boolean element = !event.nodeName.startsWith("@");
		Set<XmlTreeNode> result = new LinkedHashSet<XmlTreeNode>();
		Set<XmlTreeNode> carried = new LinkedHashSet<XmlTreeNode>();
		for (XmlTreeNode s : from) {
			XmlTreeNode state = s.carried != null ? s.carried : s;
			boolean keepOpen = s.carried != null || state == root;
			for (XmlTreeNode c : state.children) {
				keepOpen |= c.descendant;
				if ((s.carried == null || c.descendant) && c.accepts(event))
					result.add(c);
			}
			if (element && keepOpen)
				carried.add(state);
		}
		for (XmlTreeNode state : carried) {
			XmlTreeNode carrier = new XmlTreeNode(state.nodeName, state.namespace);
			carrier.carried = state;
			result.add(carrier);
		}
		return new ArrayList<XmlTreeNode>(result);
	}
}
