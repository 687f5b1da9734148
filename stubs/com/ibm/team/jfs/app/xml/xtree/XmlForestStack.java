/* Stand-in for the JFS framework's XmlForestStack (host absent): an XmlForest plus paths anchored at matched elements. */
package com.ibm.team.jfs.app.xml.xtree;

import java.util.ArrayList;
import java.util.List;

public class XmlForestStack extends XmlForest {
	public void graft(List<XmlPath> paths) {
		for (XmlPath p : paths)
			graft(p);
	}

	/**
	 * Called at each start tag: anchors {@code relativePaths} at {@code current} (attributes, children, descendants)
	 * and returns {@code matched} plus the anchor, the parent states for the element's attributes and children.
	 */
	public List<XmlTreeNode> push(List<XmlPath> relativePaths, List<XmlTreeNode> matched, XmlTreeNode current) {
		if (relativePaths.isEmpty())
			return matched;
		XmlTreeNode anchor = new XmlTreeNode(current.getNodeName(), current.getNamespace());
		for (XmlPath p : relativePaths)
			graft(anchor, p);
		List<XmlTreeNode> result = new ArrayList<XmlTreeNode>(matched);
		result.add(anchor);
		return result;
	}

	/** Called at each end tag; the anchors of the element end with the state lists of its subtree. */
	public void pop() {
	}
}
