/*
 * Builds a descriptor for one extension element named "indexer". Each nested extensionService
 * child becomes an extension service descriptor typed to IResourceIndexer, and each
 * handlesContentType child is appended to a list in the order processed. The list is created in
 * initialize, so child processing depends on initialize having run first. checkElement adds a
 * structural check that an extension service was captured and that the element has more than one
 * child, throwing IllegalArgumentException otherwise. printOn renders the service followed by the
 * content-type descriptors.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.IIndexerDescriptor;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

@SuppressWarnings("restriction")
public class IndexerDescriptor extends AbstractElementDescriptor implements IIndexerDescriptor {
    
    /**
     * Set from an extensionService child: if several appear, the last one processed wins, and it
     * stays null when none appears.
     */
    private IExtensionServiceElementDescriptor<IResourceIndexer> extensionServiceElementDescriptor;
    /**
     * Holds the handlesContentType descriptors in the order their children were processed; it is
     * null until initialize runs.
     */
    private List<IHandlesContentTypeDescriptor> handlesContentTypeDescriptor;

    public IndexerDescriptor(IConfigurationElement configurationElement) {
        super(configurationElement, "indexer");
    }

    private void addHandlesContentTypeDescriptor(IHandlesContentTypeDescriptor handlesContentTypeDescriptor) {
        this.handlesContentTypeDescriptor.add(handlesContentTypeDescriptor);
    }

    /**
     * Passes only when an extension service was captured and the child count exceeds one. For
     * example, one extensionService plus one handlesContentType gives 2 children and passes, while
     * an extensionService alone gives 1 child and throws.
     */
    private void checkChildren() {
        int numberOfChildren = getNumberOfChildren();
        // Require an extension service child plus at least one further
        // (handlesContentType) child
        if(!((numberOfChildren > 1) && getExtensionServiceElementDescriptor() != null)) {
            String template = "The bundle '%s' has a <%s> element that does not contain exactly one nested <%s> element and one or more <%s> element."; //$NON-NLS-1$
            String bundleSymbolicName = getBundleSymbolicName();
            String elementName = getElementName();
            String extensionServiceElementName = "extensionService";
            String handlesContentTypeElementName = "handlesContentType";
            String message = String.format(template, bundleSymbolicName, elementName, extensionServiceElementName, handlesContentTypeElementName);
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // Superclass validation runs first. The child check then reads the extension service
        // field, so processChild must already have run for it to pass.
        checkChildren();
    }
    
    @Override
    public IExtensionServiceElementDescriptor<IResourceIndexer> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
    
    @Override
    public List<IHandlesContentTypeDescriptor> getHandlesContentTypeDescriptors() {
        return handlesContentTypeDescriptor;
    }
    
    @Override
    protected void initialize() {
        super.initialize();
        handlesContentTypeDescriptor = new ArrayList<IHandlesContentTypeDescriptor>();
    }
    
    private void printExtensionServiceElementDescriptorOn(StringBuffer buf) {
        final Object extensionServiceElementDescriptor = getExtensionServiceElementDescriptor();
        printOn(buf, "extensionService", extensionServiceElementDescriptor);
    }
    
    private void printHandlesContentTypeElementDescriptorOn(StringBuffer buf) {
        List<IHandlesContentTypeDescriptor> list = getHandlesContentTypeDescriptors();
        for(IHandlesContentTypeDescriptor child: list) {
            printOn(buf, "handlesContentType", child);
        }
    }
    
    @Override
    protected void printOn(StringBuffer buf) {
        // Output order is the superclass fields, then the extension service, then each
        // handlesContentType entry in list order.
        super.printOn(buf);
        printExtensionServiceElementDescriptorOn(buf);
        printHandlesContentTypeElementDescriptorOn(buf);
    }
    
    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // extensionService is matched ignoring case, but handlesContentType below must match
        // exactly; any other name is handed to the superclass.
        if(name.equalsIgnoreCase("extensionService")) {
            IExtensionServiceElementDescriptor<IResourceIndexer> descriptor = new ExtensionServiceElementDescriptor<IResourceIndexer>(child, IResourceIndexer.class);
            setExtensionServiceElementDescriptor(descriptor);
        } else if(name.equals("handlesContentType")) {
            IHandlesContentTypeDescriptor descriptor = new HandlesContentTypeDescriptor(child);
            addHandlesContentTypeDescriptor(descriptor);
        } else {
            super.processChild(child);
        }
    }
    
    private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IResourceIndexer> extensionServiceElementDescriptor) {
        this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
    }

}
