package com.ibm.team.jfs.indexing.service.internal.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.jfs.indexing.service.internal.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class is initialised. A missing bundle makes class initialisation fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages() {
    }
    
    /**
     * Call this method to get readable Strings when using client side.
     * 
     * @param key The key of the String requested.
     * @return The String for this key.  This String is resolved for the current locale.
     */
    public static String getClientString(String key) {
    	return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
    }

    /**
     * Call this method to get a useable String when using server side logic.
     * 
     * @param key The key of the String requested.
     * @return The resolved String for this key.
     */
    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not throw. It comes back wrapped in '!', e.g. "!Foo.Bar!", so it
            // shows up in messages.
            return '!' + key + '!';
        }
    }
}
