package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;

/**
 * Builds messages for indexing problems and leaves their handling and logging to sub-classes.
 *
 */
public abstract class IndexingProblemHandler {

	public IndexingProblemHandler() {
	}
	
	/**
	 * Returns the class name, followed by ": " and the message when there is one. The buffer is
	 * sized for exactly that: the name, plus two characters for the separator, plus the message.
	 */
	public String getExceptionMessage(Throwable ex) {
		String className = ex.getClass().getName();
		String msg = ex.getMessage();
		StringBuffer msgBuf = new StringBuffer(className.length() + (msg == null ? 0 : (2 + msg.length())));
		msgBuf.append(className);
		if (msg != null) {
			msgBuf.append(": "); //$NON-NLS-1$
			msgBuf.append(msg);
		}

		return msgBuf.toString();
	}
	
	/**
	 * Returns the indexer's class name wrapped in square brackets.
	 */
	public String getIndexerMessage(IResourceIndexer indexer) {
		String indexerClassname = indexer.getClass().getName();
		StringBuffer msgBuf = new StringBuffer(indexerClassname.length() + 3);
		msgBuf.append("["); //$NON-NLS-1$
		msgBuf.append(indexerClassname);
		msgBuf.append("]"); //$NON-NLS-1$
		return msgBuf.toString();
	}

	/**
	 * Handle a configuration error.
	 * 
	 * @param indexer the indexer
	 * @param cause the cause of the configuration error
	 */
	public void handleConfigError(IResourceIndexer indexer, Throwable cause) {
		handleConfigError(indexer, getExceptionMessage(cause));
	}
	
	/**
	 * Implemented by sub-classes to log the message and perform the appropriate action(s).
	 * @param indexer the indexer
	 * @param exceptionMessage the exception message describing the error
	 */
	public abstract void handleConfigError(IResourceIndexer indexer, String exceptionMessage);
	
	/**
	 * Log the exception.
	 * 
	 * @param e The exception to log
	 */
	public abstract void logException(Exception e);

	/**
	 * Handle a syntax error.
	 * 
	 * @param indexer the indexer
	 * @param e the exception thrown
	 */
	public void handleSyntaxError(IResourceIndexer indexer, Exception e) {
		// The exception is logged first, then passed on in its message form.
		logException(e);
	    handleSyntaxError(indexer, getExceptionMessage(e));
	}
	
    /**
    * Implemented by sub-classes to log the message and perform the appropriate action(s).
    * @param indexer the indexer
    * @param exceptionMessage the exception message describing the error
    */
    public abstract void handleSyntaxError(IResourceIndexer indexer, String exceptionMessage);
    
}
