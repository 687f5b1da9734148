/* Stand-in for the JFS framework's XmlPathNode (host absent): one step of an XmlPath. */
package com.ibm.team.jfs.app.xml.xtree;

public class XmlPathNode extends XmlTreeNode {
	public XmlPathNode(String nodeName, String namespace, boolean descendant) {
		super(nodeName, namespace);
		this.descendant = descendant;
	}

	/** "*" matches any namespace. */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
