/* Stand-in for the JFS framework's XmlResourceUtil (host absent): stores XML documents as content. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

public final class XmlResourceUtil {
	private XmlResourceUtil() {
	}

	/** Serializes the document in {@code charset} and stores it with that content type. */
	public static IContent createContentFor(Document document, String charset, String contentType, IContentService contentService)
			throws IOException, TeamRepositoryException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, charset);
			t.transform(new DOMSource(document), new StreamResult(bytes));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		return contentService.storeContent2(contentType, charset, new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), null);
	}
}
