/*
 * Stores paginated query output as repository resources under "caches/" plus the token: one header
 * holding page size, query label, user, consumer key and length, and one resource per page under
 * "caches/<token>/<n>". The first constructor serves results that a collector is still filling;
 * from rebuilds results from a stored header without a searcher or collector. writePage streams a
 * stored page back, and close deletes the pages and the header.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.UncloseableOutputStream;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.lucene.search.IndexSearcher;

/**
 * Paginatable results from a lucene query that can be returned in a web page.
 */
public class InDatabaseQueryResults extends AbstractLuceneQueryResults {
	protected AllDocsCollector allDocs= null;
	private IHttpResourceServiceInternal resourceService;
	private Log log;
	private IResource info;
	/**
	 * -1 means the count is taken from the collector on first use; results built by from get the
	 * stored count.
	 */
	private int length;

	public InDatabaseQueryResults(IndexSearcher searcher, String queryStr, AllDocsCollector allDocs, String user, String consumerKey, 
			int pageSize, IHttpResourceServiceInternal resourceService, Log log) {
		// Passes a null token and a -1 length, so the length is later asked of the collector.
		this(searcher, pageSize, queryStr, user, consumerKey, -1, null, resourceService, log);
		this.allDocs= allDocs;
	}
	
	public InDatabaseQueryResults(IndexSearcher searcher, int pageSize, String queryStr, String user, String consumerKey, 
			int length, String token, IHttpResourceServiceInternal resourceService, Log log) {
		super(searcher, queryStr);
		setUser(user);
		setConsumerKey(consumerKey);
		setPageSize(pageSize);
		this.length= length;
		this.token= token;
		this.resourceService= resourceService;
		this.log= log;
	}
	
	/**
	 * Returns null when no header exists for the token or when reading it fails with a repository
	 * or IO error.
	 */
	public static AbstractLuceneQueryResults from(String queryTokenStr, IHttpResourceServiceInternal resourceService, Log log) {
		String uri= "caches/" + queryTokenStr; //$NON-NLS-1$
		try {
			IResource cacheResource= resourceService.basicGetResourceByUri(uri);
			if (cacheResource == null) return null;
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			resourceService.basicRetrieveContent(cacheResource.getContent(), baos);
			DataInputStream stream= new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
			try {
				// Fields are read in the same order saveInfo writes them: int page size, the query
				// label as a char count followed by two-byte chars, the user and consumer key as
				// modified UTF-8, then the int length.
				int pageSize= stream.readInt();
				String queryStr= readString(stream);
				String user= stream.readUTF();
				String consumerKey= stream.readUTF();
				int length= stream.readInt();
				return new InDatabaseQueryResults(null, pageSize, queryStr, user, consumerKey, length, queryTokenStr, 
						resourceService, log);
			} finally {
				stream.close();
			}
		} catch (TeamRepositoryException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Counterpart of writeString: an int count followed by that many chars read with readChar.
	 */
	private static String readString(DataInputStream in) throws IOException {
		int length= in.readInt();
		StringBuilder buffer= new StringBuilder(length);
		for (int i= 0; i < length; i++) {
			buffer.append(in.readChar());
		}
		return buffer.toString();
	}
	
	private IContent saveContent(String contentType, String charSet, long length, InputStream inStream) throws TeamRepositoryException, JfsHttpException {
		return this.resourceService.basicSaveContent(contentType, charSet, length, inStream);
	}

	/**
	 * The header is saved as an application storage area in the public context, and info keeps it
	 * so that savePage can attach each page to it. Failures are only logged, which leaves info
	 * null.
	 */
	public void saveInfo() {
		try {
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			DataOutputStream dos= new DataOutputStream(baos);
			dos.writeInt(getPageSize());
			writeString(getQueryDisplayLabel(), dos);
			dos.writeUTF(getUser());
			dos.writeUTF(getConsumerKey());
			dos.writeInt(length());
			dos.close();
			byte[] contents= baos.toByteArray();
			IContent content= saveContent(ContentTypes.CT_TEXT_PLAIN, "UTF-8", contents.length, new ByteArrayInputStream(contents)); //$NON-NLS-1$
			IApplicationStorageArea resource= this.resourceService.createApplicationStorageArea(false);
			resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
			resource.setContextId(IContext.PUBLIC);
			String cacheURI = "caches/" + getToken(); //$NON-NLS-1$
			resource.setUri(cacheURI);
			resource.setContent(content);
			resource.setContentType(ContentTypes.CT_APP_RDF_XML);
			resource.setArchived(false);
			resource= (IApplicationStorageArea) this.resourceService.basicSaveResource(resource);
			this.info= resource;
		} catch (IOException e) {
			this.log.error("", e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			this.log.error("", e); //$NON-NLS-1$
		}
	}
	
	@Override
	public void close() {
		super.close();
		deleteDatabaseResources();
		if (this.allDocs != null) // results read back by from() have no collector
			this.allDocs.close();
		this.allDocs= null;
	}

	/**
	 * Deletion runs under the "ADMIN" user id, and the thread's previous user id is restored in
	 * the finally block even when a repository call fails.
	 */
	private void deleteDatabaseResources() {
		TeamServiceContext ctx= TeamServiceContext.getCurrent();
		String userid= ctx.getUserid();
		try {
			ctx.setUserid("ADMIN"); //$NON-NLS-1$
			String uri= "caches/" + getToken(); //$NON-NLS-1$
			IResource resource= null;
			// With length 45 and page size 20, the count is (44/20)+1=3, so pages 0 to 2 are
			// looked up; with length 0, -1/20 truncates to 0 and only page 0 is tried. Pages that
			// are not found are skipped.
			int pageCount= ((length()-1)/getPageSize()) + 1;
			for (int i= 0; i < pageCount; i++) {
				resource= this.resourceService.basicGetResourceByUri(uri + "/" + i); //$NON-NLS-1$
				if (resource != null) {
					this.resourceService.basicDeleteResource(resource);
				}
			}	
			resource= this.resourceService.basicGetResourceByUri(uri);
			if (resource != null) {
				this.resourceService.basicDeleteResource(resource);
			}
			return;
		} catch (TeamRepositoryException e) {
			this.log.error("", e); //$NON-NLS-1$
		} finally {
			ctx.setUserid(userid);
		}
	}

	@Override
	public LuceneQueryPage fetchPage(int page) throws TeamRepositoryException {
		return new InDatabaseLuceneQueryPage(this, page);
	}

	@Override
	public Iterator<LuceneHit> iterator(int current) {
		return null; // not implemented
	}

	@Override
	public int length() {
		// Consulted only when the constructor was given -1, which needs allDocs to be set.
		if (this.length == -1) {
			this.length= this.allDocs.length();
		}
		return this.length;
	}

	@Override
	public void write(OutputStream os, ISearchContext context) throws IOException, TeamRepositoryException {
		writePage(0, os);
	}
	
	@Override
	public void writePage(int page, OutputStream os) throws IOException {
		// An empty result writes nothing, even though no page resource would exist.
		if (length() == 0)
			return;
		try {
			// A missing page and any repository error are both reported to the caller as
			// HttpNotFoundException.
			IResource resource= this.resourceService.basicGetResourceByUri("caches/" + getToken() + "/" + page); //$NON-NLS-1$ //$NON-NLS-2$
			if (resource == null)
				throw new HttpNotFoundException("caches/" + getToken() + "/" + page); //$NON-NLS-1$ //$NON-NLS-2$
			this.resourceService.basicRetrieveContent(resource.getContent(), new UncloseableOutputStream(os));
		} catch (TeamRepositoryException e) {
			throw new HttpNotFoundException(e.getMessage(), e);
		}
	}
	
	private void writeString(String s, DataOutputStream out) throws IOException {
		out.writeInt(s.length());
		out.writeChars(s);
	}
	
	/**
	 * Stores one chunk as the content of page resource "caches/<token>/<page>", using the length
	 * the chunk reports. Save errors are only logged, so writePage later reports that page as not
	 * found. The chunk's input stream is closed in every case.
	 */
	public void savePage(int page, CachedContent cachedContent) {
		InputStream inputStream= cachedContent.getInputStream();
		try {
			try {
				long length= cachedContent.getLength();
				IContent content= saveContent(ContentTypes.CT_TEXT_PLAIN, "UTF-8", length, inputStream); //$NON-NLS-1$
				IResource resource= this.resourceService.createResource();
				resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
				resource.setContextId(IContext.PUBLIC);
				String cacheURI = "caches/" + getToken() + "/" + page; //$NON-NLS-1$ //$NON-NLS-2$
				resource.setUri(cacheURI);
				resource.setContent(content);
				resource.setContentType(ContentTypes.CT_APP_RDF_XML);
				resource.setArchived(false);
				((Resource)resource).setStorageArea(this.info);
				resource= this.resourceService.basicSaveResource(resource);
			} catch (JfsHttpException e) {
				this.log.error("", e); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				this.log.error("", e); //$NON-NLS-1$				
			}
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
