package com.ibm.team.jfs.indexing.service.internal;

/**
 * One handlesContentType element of the extension point. The constants are the element and
 * attribute names as written in the plugin XML.
 */
public interface IHandlesContentTypeDescriptor {

    /**
     * The Extension Point handlesContentType element.
     */
    public static final String ELEMENT = "handlesContentType"; //$NON-NLS-1$

    /** The extension point attribute containing the content type. */
    public static final String CONTENT_TYPE_ATTRIBUTE = "contentType"; //$NON-NLS-1$

    /** The extension point attribute containing the comma separated exclusions. */
    public static final String EXCLUDING_ATTRIBUTE = "excluding"; //$NON-NLS-1$
    
    /**
     * @return the content type
     */
    public String getContentType();

    /**
     * @return the excluded items, or <code>null</code> if none are set
     */
    public String[] getExcluding();
}
