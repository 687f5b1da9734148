package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IConfigurationElement;

/* Stand-in for the Jazz framework's AbstractElementDescriptor (host absent): reads one element of an extension. */
public abstract class AbstractElementDescriptor {
	private final IConfigurationElement element;
	private final String elementName;

	/** Checks the element's name, then initialize(), processChild(..) for each child, checkElement(). */
	protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
		if (!elementName.equals(element.getName()))
			throw new IllegalArgumentException("Expected a <" + elementName + "> element, not <" + element.getName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.element = element;
		this.elementName = elementName;
		initialize();
		for (IConfigurationElement child : element.getChildren())
			processChild(child);
		checkElement();
	}

	protected void initialize() {
	}

	/** Children that a subclass does not handle are ignored. */
	protected void processChild(IConfigurationElement child) {
	}

	protected void checkElement() {
	}

	protected void checkAttributeIsSet(String value, String attributeName) {
		if (value == null)
			throw new IllegalArgumentException("The bundle '" + getBundleSymbolicName() + "' has a <" + elementName //$NON-NLS-1$ //$NON-NLS-2$
					+ "> element without the attribute '" + attributeName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	public String getBundleSymbolicName() {
		return element.getContributor().getName();
	}

	public String getElementName() {
		return elementName;
	}

	public int getNumberOfChildren() {
		return element.getChildren().length;
	}

	protected void printOn(StringBuffer buf) {
		buf.append('<').append(elementName).append('>');
		printOn(buf, "bundle", getBundleSymbolicName()); //$NON-NLS-1$
	}

	protected void printOn(StringBuffer buf, String label, Object value) {
		buf.append("\n  ").append(label).append(": ").append(value); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		printOn(buf);
		return buf.toString();
	}
}
