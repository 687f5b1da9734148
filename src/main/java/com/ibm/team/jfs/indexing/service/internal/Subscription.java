package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.internal.http.ContentType;

import java.util.Iterator;
import java.util.List;

/**
 * Description of the subscription (combination of registration and indexer).
 */
public class Subscription {

	private List<ContentType> handledContentTypes = null;
	/**
	 * Entry i holds the exclusions for handled type i; a null entry means there are none.
	 */
	private List<List<ContentType>> excludedContentTypes = null;
	
	private IResourceIndexer indexer = null;
	
	/**
	 * @param handledContentTypes must match the other lists in length
	 */
	public Subscription(List<ContentType> handledContentTypes, List<List<ContentType>> excludedContentTypes, IResourceIndexer indexer) {
		this.handledContentTypes = handledContentTypes;
		this.excludedContentTypes = excludedContentTypes;
		this.indexer = indexer;		
	}

	public IResourceIndexer getIndexer() {
		return indexer;
	}
	
	/**
	 * Check if this subscription is matching the contentType.
	 */
	public boolean match(ContentType contentType) {
		int length = handledContentTypes.size();
		// An empty handled list matches every content type without looking at exclusions.
		if (length == 0) {
			return true;
		}

		for (int i = 0; i < length; i ++) {
			ContentType handledContentType = handledContentTypes.get(i);
			if (contentType.matches(handledContentType)) {
				// Uses the same index i, so an exclusion list shorter than the handled list throws
				// IndexOutOfBoundsException.
				List<ContentType> excludedList = excludedContentTypes.get(i);
				if (excludedList != null) {
					Iterator<ContentType> j = excludedList.iterator();
					boolean excluded = false;
					while (j.hasNext()) {
						ContentType excludedContentType = j.next();
						if (contentType.matches(excludedContentType)) {
							excluded = true;
							break;	
						}
					}
					// An excluded match moves on to the next handled content type
					if (excluded) {
						continue;
					}
				}
			
				return true;
			}
		}
	
		// Reached only when no handled type matched without also being excluded.
		return false;
	}
	
	public String toString() {
		return indexer.toString() + " [handling:" + handledContentTypes.toString() + "][excluding:" +  excludedContentTypes + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
	}
}
