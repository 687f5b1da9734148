/* Stand-in for the JFS framework's XmlTreeNode (host absent): an XML event (element, or "@name" attribute), or a state of an XmlForest. */
package com.ibm.team.jfs.app.xml.xtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class XmlTreeNode {
	protected String nodeName;
	protected String namespace;
	/** Whether this step is reached through "//" (any depth below its parent state). */
	boolean descendant;
	/** Forest states following this one. */
	List<XmlTreeNode> children = new ArrayList<XmlTreeNode>();
	/** Names of the grafted paths that end here. */
	final Collection<String> names = new LinkedHashSet<String>();
	/** For a carrier state: the state whose "//" steps stay open below the current element. */
	XmlTreeNode carried;

	public XmlTreeNode(String nodeName, String namespace) {
		this.nodeName = nodeName;
		this.namespace = namespace == null ? "" : namespace;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getNamespace() {
		return namespace;
	}

	/** Whether at least one grafted path ends at this state. */
	public boolean isMatch() {
		return !names.isEmpty();
	}

	public Collection<String> getNames() {
		return names;
	}

	/** Whether this step accepts the given event: same name, same namespace or "*". */
	boolean accepts(XmlTreeNode event) {
		return nodeName.equals(event.nodeName) && ("*".equals(namespace) || namespace.equals(event.namespace));
	}

	@Override
	public String toString() {
		return nodeName;
	}
}
