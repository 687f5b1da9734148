package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class that takes care of up-streaming a large number of resource references
 * to the file system while indexing large configuration resources.
 * 
 * ReferenceCollector divides the list of resource references into chunks of at most
 * maxReferencesCount references and places each chunk in a CachedContent object. The collector is NOT responsible for 
 * for freeing or copying any resources. It's the responsibility of the client to make sure that the resource references are collected
 * between startCollecting() and stopCollecting() method calls. 
 */
public class ReferenceCollector {

	CachedContent resourceReferences;
	private OutputStream resourceReferencesOutputStream;
	private int resourceReferencesCount = 0;
	
	private int maxReferencesCount = -1;

	private ArrayList<CachedContent> extraResourceReferences;

	private ICachedContentService cachedContentService;
	
	public ReferenceCollector(ICachedContentService cachedContentService, int maxReferencesCount){
		this.cachedContentService = cachedContentService;
		this.maxReferencesCount = maxReferencesCount;
	}
	
	public void addReference(String ref) throws TeamRepositoryException {
		try {
			// The count is incremented before the check. With a maximum of 3, the 4th reference
			// closes the current stream and starts a new chunk at count 1. A maximum of 0 or less
			// puts every reference in extra chunks.
			if (++resourceReferencesCount > maxReferencesCount) {
				// overflow
				resourceReferencesOutputStream.close();
				if (extraResourceReferences == null) {
					extraResourceReferences = new ArrayList<CachedContent>();
				}
				CachedContent extraReferences = cachedContentService.createCachedContent(-1L);
				extraResourceReferences.add(extraReferences);
				resourceReferencesOutputStream = extraReferences.getOutputStream();
				resourceReferencesCount = 1;
			}
			// getBytes uses the default charset. The space is the separator the reading tokenizer
			// splits on.
			resourceReferencesOutputStream.write(ref.getBytes());
			resourceReferencesOutputStream.write(' ');
		}catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	public CachedContent getResourceReferences() {
		return resourceReferences;
	}
	
	public List<CachedContent> getExtraResourceReferences() {
		return extraResourceReferences;
	}
	
	/**
	 * Must be called before addReference, since the output stream is null until then.
	 */
	public void startColllecting() throws IOException {
		resourceReferences = cachedContentService.createCachedContent(-1L);
		resourceReferencesOutputStream = resourceReferences.getOutputStream();
	}
	
	public void stopCollecting() throws IOException {
		// Closes only the current chunk; earlier chunks were closed on overflow.
		resourceReferencesOutputStream.close();
	}
}
