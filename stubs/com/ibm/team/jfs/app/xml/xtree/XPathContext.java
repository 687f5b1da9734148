/* Stand-in for the JFS framework's XPathContext (host absent): the open elements of a SAX parse and their xml:base. */
package com.ibm.team.jfs.app.xml.xtree;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class XPathContext {
	private final List<String> steps = new ArrayList<String>();
	private final List<String> bases = new ArrayList<String>();

	/** Enters an element; a null base inherits the parent's, a relative one is resolved against it. */
	public void push(String step, String xmlBase) {
		String parent = currentXmlBase();
		String base = xmlBase;
		if (base == null)
			base = parent;
		else if (parent != null) {
			try {
				base = new URI(parent).resolve(xmlBase).toString();
			} catch (Exception e) {
				base = xmlBase;
			}
		}
		steps.add(step);
		bases.add(base);
	}

	public void pop() {
		steps.remove(steps.size() - 1);
		bases.remove(bases.size() - 1);
	}

	public String currentXmlBase() {
		return bases.isEmpty() ? null : bases.get(bases.size() - 1);
	}

	public String currentPath() {
		StringBuilder b = new StringBuilder();
		for (String s : steps)
			b.append('/').append(s);
		return b.toString();
	}
}
