package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The model class for the {@link IHandlesContentTypeDescriptor} that
 * describes a handlesContentType XML element.
 * 
 */
public class HandlesContentTypeDescriptor extends AbstractElementDescriptor
        implements IHandlesContentTypeDescriptor {
    
    /**
     * Both fields are set only in initialize(). excluding stays null when the attribute is absent.
     */
    private String   contentType;
    private String[] excluding;

    /**
     * Constructor.
     * 
     * @param element -
     *            the {@link IConfigurationElement} to be modeled
     */
    protected HandlesContentTypeDescriptor(final IConfigurationElement element) {
        super(element, IHandlesContentTypeDescriptor.ELEMENT);
    }

    /**
     * Checks whether the {@link IHandlesContentTypeDescriptor#CONTENT_TYPE_ATTRIBUTE}
     * attribute is set.
     * 
     * @throws RuntimeException
     *             if the attribute is missing
     */
    private void checkContentTypeAttribute() {
        
        final String contentType = getContentType();
        checkAttributeIsSet(
                contentType, 
                IHandlesContentTypeDescriptor.CONTENT_TYPE_ATTRIBUTE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkElement() {
        super.checkElement();
        // checkContentTypeAttribute reads the field filled by initialize(), so initialize() must
        // have run first. Otherwise contentType is null and the check fails.
        checkContentTypeAttribute();
    }

    /**
     * {@inheritDoc}
     */
    public String getContentType() {
        return contentType;
    }
    
    /**
     * Returns the held array itself, or null when no exclusions were given.
     */
    public String[] getExcluding() {
        return excluding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialize() {
        super.initialize();
        setContentType(getAttribute(IHandlesContentTypeDescriptor.CONTENT_TYPE_ATTRIBUTE));
        String rawExcluding = getAttribute(IHandlesContentTypeDescriptor.EXCLUDING_ATTRIBUTE);
        // The split is on commas only. Surrounding spaces are kept and trailing empty pieces are
        // dropped, e.g. "a, b," gives ["a", " b"].
        setExcluding ( rawExcluding == null? null : rawExcluding.split ("\\,") );
    }

    /**
     * Sets the {@link IHandlesContentTypeDescriptor#CONTENT_TYPE_ATTRIBUTE} attribute.
     * 
     * @param contentType
     *            the contentType to set
     */
    private void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the {@link IHandlesContentTypeDescriptor#EXCLUDING_ATTRIBUTE} attribute.
     * 
     * @param excluding
     *            the excluded items, already split at commas
     */
    private void setExcluding (String [] excluding)
    {
        this.excluding = excluding;
    }
}
