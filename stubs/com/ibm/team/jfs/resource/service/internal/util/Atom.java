/* Stand-in for the JFS framework's Atom (host absent): writes Atom feeds and entries (UTF-8). */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;

import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import static com.ibm.team.jfs.app.xml.util.XmlUtil.xmlSafe;

public final class Atom {
	private Atom() {
	}

	public static byte[] bytes(String text) {
		return text.getBytes(Charset.forName("UTF-8"));
	}

	private static void write(OutputStream os, String text) throws IOException {
		os.write(bytes(text));
	}

	private static String element(String name, String text) {
		return "  <" + name + ">" + xmlSafe(text) + "</" + name + ">\n";
	}

	public static void buildFeedHeader(OutputStream os, String id, String title, Date updated, String selfUri) throws IOException {
		feedHeader(os, id, title, DateFormatterUtil.formatTimeXSD(updated), selfUri);
	}

	/** A feed whose id is its URI. */
	public static void buildFeedHeader(OutputStream os, String title, String updatedXsd, String selfUri) throws IOException {
		feedHeader(os, selfUri, title, updatedXsd, selfUri);
	}

	private static void feedHeader(OutputStream os, String id, String title, String updatedXsd, String selfUri) throws IOException {
		write(os, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
				+ element("id", id) + element("title", title) + element("updated", updatedXsd)
				+ "  <link rel=\"self\" href=\"" + xmlSafe(selfUri) + "\"/>\n");
	}

	public static void buildFeedFooter(OutputStream os) throws IOException {
		write(os, "</feed>\n");
	}

	/** Opens the entry of a resource; its author is the resource's creator. */
	public static void entryHeader(OutputStream os, IRepositoryItemService itemService, IContributorService contributorService,
			IResource resource, String id, String title, String link) throws IOException, TeamRepositoryException {
		StringBuilder b = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\">\n");
		b.append(element("id", id)).append(element("title", title));
		b.append("  <link href=\"").append(xmlSafe(link)).append("\"/>\n");
		b.append(element("updated", DateFormatterUtil.formatTimeXSD(resource.modified())));
		if (resource instanceof Resource && ((Resource) resource).getCreator() != null)
			b.append("  <author><uri>").append(xmlSafe(contributorService.getURIForContributor(((Resource) resource).getCreator())))
					.append("</uri></author>\n");
		write(os, b.toString());
	}

	public static void writeContentLink(OutputStream os, String contentType, String href) throws IOException {
		write(os, "  <content type=\"" + xmlSafe(contentType) + "\" src=\"" + xmlSafe(href) + "\"/>\n");
	}

	public static void entryFooter(OutputStream os) throws IOException {
		write(os, "</entry>\n");
	}

	/** The creator of the resource that holds a schema's specification, null if unknown. */
	public static IContributor getAuthor(IXMLSchema schema, IRepositoryItemService itemService) throws TeamRepositoryException {
		if (schema.getIndexerXml() == null)
			return null;
		Resource xml = (Resource) itemService.fetchItem(schema.getIndexerXml(), IRepositoryItemService.COMPLETE);
		return xml == null || xml.getCreator() == null ? null
				: (IContributor) itemService.fetchItem(xml.getCreator(), IRepositoryItemService.COMPLETE);
	}

	/** An entry for a schema, linking to its specification. */
	public static void buildEntry(OutputStream os, IXMLSchema schema, IContributor author, String title, String uri) throws IOException {
		StringBuilder b = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\">\n");
		b.append(element("id", uri)).append(element("title", title));
		b.append("  <link href=\"").append(xmlSafe(uri)).append("\"/>\n");
		if (schema.modified() != null)
			b.append(element("updated", DateFormatterUtil.formatTimeXSD(schema.modified())));
		if (author != null)
			b.append("  <author><name>").append(author.getItemId().getUuidValue()).append("</name></author>\n");
		b.append("  <content type=\"application/xml\" src=\"").append(xmlSafe(uri)).append("\"/>\n</entry>\n");
		write(os, b.toString());
	}

	/** The text encoded for use in a URI path. */
	public static String uriSafe(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
