package com.ibm.team.jfs.indexing.service.internal.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.DefaultTextIndexing;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.TextRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.service.ServiceRegistry;

/** Text extraction into the full-text index: documents stored through the storage endpoint, then searched. */
public class TextExtractionTest extends ServerTestSupport {
	private static final String RULE = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:j=\"http://jazz.net/xmlns/foundation/1.0/\">" //$NON-NLS-1$
			+ "<j:IndexSpecification rdf:about=\"\"><j:namespace>http://example.org/%s</j:namespace>%s</j:IndexSpecification></rdf:RDF>"; //$NON-NLS-1$

	private static void put(String path, String contentType, byte[] content) throws Exception {
		int code = callBytes("PUT", "storage/" + path, contentType, content).getResponseCode(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(path + " " + code, code == 200 || code == 201); //$NON-NLS-1$
	}

	private static void put(String path, String contentType, String content) throws Exception {
		put(path, contentType, content.getBytes("UTF-8")); //$NON-NLS-1$
	}

	private static String search(String query) throws Exception {
		return body(call("GET", "search?q=" + URLEncoder.encode(query, "UTF-8"), null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Whether the search finds the resource storage/docs/<name> (or that subject). */
	private static boolean finds(String query, String name) throws Exception {
		// Each hit's URI is in a title element of the feed. A name starting with http: is taken as
		// a subject, not a stored document.
		return search(query).contains("<title>" + (name.startsWith("http:") ? name : server.getPublicUriRoot() + "storage/docs/" + name) + "</title>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@BeforeClass
	public static void storeDocuments() throws Exception {
		// the rules first: the documents are indexed with them
		put("rules/bugs", "application/com.ibm.team.foundation.indexer+xml", String.format(RULE, "bugs", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"<j:index><j:Text><j:match>/bug/owner</j:match><j:name>owner</j:name><j:weight>2.0</j:weight></j:Text></j:index>")); //$NON-NLS-1$
		put("rules/memos", "application/com.ibm.team.foundation.indexer+xml", String.format(RULE, "memos", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"<j:default>none</j:default><j:onlyForType>application/x.memo+xml</j:onlyForType>" //$NON-NLS-1$
						+ "<j:index><j:Text><j:match>/memo/to</j:match><j:name>to</j:name></j:Text></j:index>")); //$NON-NLS-1$
		put("rules/cats", "application/com.ibm.team.foundation.indexer+turtle", //$NON-NLS-1$ //$NON-NLS-2$
				"<http://example.org/cats#hidden> a <http://www.w3.org/1999/02/22-rdf-syntax-ns#Property> ; <http://jazz.net/xmlns/foundation/1.0/indexer> \"rdf\" ."); //$NON-NLS-1$
		// The rules must be indexed, not merely stored, before any document arrives.
		waitUntilIndexed(false);
		// ISO-8859-1 bytes declared as such; é is one byte here and would be two in UTF-8.
		put("docs/latin.txt", "text/plain; charset=ISO-8859-1", "caf\u00e9 quokka".getBytes("ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		put("docs/page.html", "text/html", "<html><body><p>html <b>heron</b></p></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/long.html", "text/html", "<html><!-- " + "x".repeat(10000) + " --><p>kiwi</p></html>"); // longer than a read //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// An unknown charset; the plain-text indexer must still close what it opened.
		put("docs/odd.txt", "text/plain; charset=x-none", "odd"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/word.doc", "application/msword", word6("doc wombat")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HSSFWorkbook xls = new HSSFWorkbook();
		xls.createSheet("s").createRow(0).createCell(0).setCellValue("xls penguin"); //$NON-NLS-1$ //$NON-NLS-2$
		xls.write(out);
		put("docs/sheet.xls", "application/vnd.ms-excel", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		HSLFSlideShow ppt = new HSLFSlideShow();
		ppt.createSlide().addTitle().setText("ppt marmot"); //$NON-NLS-1$
		// out is replaced for each file so no file carries an earlier one's bytes.
		ppt.write(out = new ByteArrayOutputStream());
		put("docs/slides.ppt", "application/vnd.ms-powerpoint", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		XWPFDocument docx = new XWPFDocument();
		docx.createParagraph().createRun().setText("docx walrus"); //$NON-NLS-1$
		docx.write(out = new ByteArrayOutputStream());
		put("docs/letter.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		// A minimal ODF: only content.xml and meta.xml, with no manifest or mimetype entry.
		ZipOutputStream odt = new ZipOutputStream(out = new ByteArrayOutputStream());
		odt.putNextEntry(new ZipEntry("content.xml")); //$NON-NLS-1$
		odt.write("<d xmlns=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"><p>odt narwhal</p></d>".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		odt.putNextEntry(new ZipEntry("meta.xml")); //$NON-NLS-1$
		odt.write("<m xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>odt axolotl</dc:title></m>".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		// Closing writes the zip's central directory; taking the bytes before it gives an
		// unreadable archive.
		odt.close();
		put("docs/text.odt", "application/vnd.oasis.opendocument.text", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream text = new PDPageContentStream(pdf, page);
		text.beginText();
		text.setFont(PDType1Font.HELVETICA, 12);
		text.drawString("pdf okapi"); //$NON-NLS-1$
		text.endText();
		text.close();
		pdf.save(out = new ByteArrayOutputStream());
		pdf.close();
		put("docs/paper.pdf", "application/pdf", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		// Not a PDF. Its indexing fails but must keep the system fields and record the error.
		put("docs/broken.pdf", "application/pdf", "no pdf at all"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/note.rtf", "application/rtf", "{\\rtf1\\ansi rtf {\\b capybara}\\par}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/bug.xml", "application/xml", "<bug xmlns=\"http://example.org/bugs\"><owner>bobcat</owner><note>ocelot</note></bug>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/memo.xml", "application/x.memo+xml", "<memo xmlns=\"http://example.org/memos\"><to>emu</to><body>bilby</body></memo>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/broken.xml", "application/xml", "<memo><to>unclosed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/iguana.rdf", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<rdf:Description rdf:about=\"\"><dc:title>rdfxml iguana</dc:title></rdf:Description></rdf:RDF>"); //$NON-NLS-1$
		// The cats rule marks cats#hidden as RDF only, so lynx must not reach the text index.
		put("docs/cat.ttl", "text/turtle", "<> <http://example.org/cats#name> \"cat jaguar\" ; <http://example.org/cats#hidden> \"cat lynx\" ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/things.nt", "application/n-triples", "<http://example.org/things/1> <http://purl.org/dc/terms/title> \"ntriples tapir\" .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/broken.ttl", "text/turtle", "<> <http://purl.org/dc/terms/title> \"unterminated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("docs/broken.nt", "application/n-triples", "<http://example.org/things/2> <http://purl.org/dc/terms/title> \"x\" <oops> .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Every document is indexed before any test searches.
		waitUntilIndexed(false);
	}

	/** A Word 6 document (what POI can write by hand): the FIB, the text, one section, one character and one paragraph run. */
	private static byte[] word6(String text) throws Exception {
		// The WordDocument stream: 2048 bytes, with the text at fcMin.
		byte[] m = new byte[2048];
		// The text ends in '\r' and is one byte per character. "doc wombat\r" is 11 bytes, so
		// fcMac = 0x300 + 11 = 0x30B.
		byte[] t = (text + "\r").getBytes("ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
		int fcMin = 0x300, fcMac = fcMin + t.length, plc = 0x200;
		System.arraycopy(t, 0, m, fcMin, t.length);
		// Offset and value pairs, so the array length must stay even. The last offset, 2044,
		// leaves exactly four bytes inside m.
		int[] ints = { 0, 0xDCA5 | 101 << 16, 0x18, fcMin, 0x1C, fcMac, 0x34, t.length, 0x88, plc, 0x8C, 20, plc + 4, t.length, plc + 10, -1,
				0xB8, plc + 20, 0xBC, 10, plc + 20, fcMin, plc + 24, fcMac, plc + 28, 3, 0xC0, plc + 30, 0xC4, 10, plc + 30, fcMin,
				plc + 34, fcMac, plc + 38, 2, 1024, fcMin, 1028, fcMac, 1532, 1 << 24, 1536, fcMin, 1540, fcMac, 2044, 1 << 24 };
		// Each value goes in as four little-endian bytes. fcMin at 0x18 becomes 00 03 00 00 at
		// 0x18 to 0x1B.
		for (int i = 0; i < ints.length; i += 2)
			for (int b = 0; b < 4; b++)
				m[ints[i] + b] = (byte) (ints[i + 1] >> 8 * b);
		POIFSFileSystem fs = new POIFSFileSystem();
		// Word readers look for the text stream under this name in the POIFS container.
		fs.createDocument(new ByteArrayInputStream(m), "WordDocument"); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		return out.toByteArray();
	}

	@Test
	public void plainTextIsReadInItsCharset() throws Exception {
		assertTrue(finds("quokka", "latin.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("caf\u00e9", "latin.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// the format is the media type; the charset is the content's encoding
		assertTrue(body(call("GET", "search?q=quokka&term=format:textplain", null, null)).contains("storage/docs/latin.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void htmlIsIndexedWithoutItsTags() throws Exception {
		assertTrue(finds("heron", "page.html")); //$NON-NLS-1$ //$NON-NLS-2$
		// Tag names are not indexed as text.
		assertFalse(finds("body", "page.html")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("kiwi", "long.html")); // after reads that lie all in a tag //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The content an indexer opens is closed: an RTF file, a PDF at the size limit, plain text in an unknown charset. */
	@Test
	public void indexersCloseTheContentTheyOpen() throws Exception {
		// Reset on every open so each case reports on its own stream.
		final boolean[] closed = new boolean[1];
		IndexingContext context = new IndexingContext((HttpIndexingService) ServiceRegistry.lookup(IHttpIndexingService.class)) {
			@Override
			public InputStream contentAsInputStream(IResource resource) {
				closed[0] = false;
				return new FilterInputStream(super.contentAsInputStream(resource)) {
					@Override
					public void close() throws IOException {
						closed[0] = true;
						super.close();
					}
				};
			}
		};
		final IResource pdf = repository().fetch("docs", "paper.pdf"); //$NON-NLS-1$ //$NON-NLS-2$
		IResource large = (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class<?>[] { IResource.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				// Reports 30000000 bytes as the size and passes every other call to the real PDF.
				return method.getName().equals("size") ? Long.valueOf(30000000L) : method.invoke(pdf, args); //$NON-NLS-1$
			}
		});
		// Pairs of indexer and the resource it is run on.
		Object[] cases = { new RTFFileIndexer(), repository().fetch("docs", "note.rtf"), new PDFFileIndexer(), large, //$NON-NLS-1$ //$NON-NLS-2$
				new PlainTextIndexer(), repository().fetch("docs", "odd.txt") }; //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < cases.length; i += 2) {
			IResource resource = (IResource) cases[i + 1];
			FieldCollector fields = new FieldCollector(resource, context);
			((AbstractTextIndexer) cases[i]).collectFields(resource, 0, context, new TextIndexingProblemHandler(fields, context), fields, 1, null, false);
			// Each indexer must have closed the stream it opened, even for the oversized PDF and
			// the unknown charset.
			assertTrue(resource.getUri(), closed[0]);
		}
	}

	@Test
	public void wordExcelAndPowerPointTextIsFound() throws Exception {
		assertTrue(finds("wombat", "word.doc")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("penguin", "sheet.xls")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("marmot", "slides.ppt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void odfContentAndMetadataAreFound() throws Exception {
		assertTrue(finds("narwhal", "text.odt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("axolotl", "text.odt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void officeOpenXmlDocumentTextIsFound() throws Exception {
		assertTrue(finds("walrus", "letter.docx")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void pdfTextIsFoundAndABrokenPdfKeepsItsSystemFieldsAndError() throws Exception {
		assertTrue(finds("okapi", "paper.pdf")); //$NON-NLS-1$ //$NON-NLS-2$
		String broken = search("format:applicationpdf AND configError:error"); //$NON-NLS-1$
		// The broken PDF is still found by its format, and its error names the indexer class.
		assertTrue(broken, broken.contains("broken.pdf</title>") && broken.contains("PDFFileIndexer")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void rtfTextIsFound() throws Exception {
		assertTrue(finds("capybara", "note.rtf")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void xmlTextFollowsTheTextRulesOfItsNamespaceAndType() throws Exception {
		// owner is a named field from the bugs rule, searchable as owner:.
		assertTrue(finds("owner:bobcat", "bug.xml")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("ocelot", "bug.xml")); // elements by default //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("to:emu", "memo.xml")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(finds("bilby", "memo.xml")); // default none for application/x.memo+xml //$NON-NLS-1$ //$NON-NLS-2$
		// Unparsable XML is indexed with a syntaxError field, not left out.
		assertTrue(search("syntaxError:xml").contains("broken.xml</title>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The extractors that cache their text take content without a character encoding, as their callers may pass. */
	@Test
	public void extractorsTakeContentWithoutAnEncoding() throws Exception {
		IndexingContext context = ServiceRegistry.lookup(IHttpIndexingService.class).getIndexingContext();
		FieldCollector fields = new FieldCollector(repository().fetch("docs", "bug.xml"), context); //$NON-NLS-1$ //$NON-NLS-2$
		// The nulls passed here include the encoding; the extractor must still read these UTF-8
		// bytes.
		XmlTextExtractor.extractFrom(new ByteArrayInputStream("<a>kea</a>".getBytes("UTF-8")), "application/xml", null, null, null, null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				null, null, fields, true, XmlTextExtractor.createPooledXmlReader(), repository(), 0, 1);
		OfficeOpenXmlFileExtractor.extractFrom(new ByteArrayInputStream("<a>kakapo</a>".getBytes("UTF-8")), null, null, null, null, fields, //$NON-NLS-1$ //$NON-NLS-2$
				OfficeOpenXmlFileExtractor.createPooledXmlReader(), repository(), 0);
		ODFFileExtractor.extractFrom(new ByteArrayInputStream("<a>takahe</a>".getBytes("UTF-8")), null, null, null, null, fields, //$NON-NLS-1$ //$NON-NLS-2$
				ODFFileExtractor.createPooledXmlReader(), repository(), 0);
		Model model = ModelFactory.createDefaultModel();
		model.add(model.createResource("http://example.org/birds/1"), RDFS.label, "weka"); //$NON-NLS-1$ //$NON-NLS-2$
		RDFTextExtractor.extractFrom(model.listStatements(), null, null, null, fields, repository(), 0);
		StringBuilder text = new StringBuilder();
		for (Document document : fields.getDocuments())
			for (Fieldable field : document.getFields())
				text.append(field.readerValue() == null ? "" : IOUtils.toString(field.readerValue())); //$NON-NLS-1$
		// Every word must be followed by a space, so each extractor ends its text with one; text
		// from fields without a reader is ignored.
		for (String word : new String[] { "kea", "kakapo", "takahe", "weka" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(text.toString(), text.toString().contains(word + " ")); //$NON-NLS-1$
	}

	@Test
	public void rdfTextIsIndexedPerSubjectUnlessARuleSaysRdfOnly() throws Exception {
		assertTrue(finds("iguana", "iguana.rdf")); //$NON-NLS-1$ //$NON-NLS-2$
		// An N-Triples subject is found under its own URI, not under the file's.
		assertTrue(finds("tapir", "http://example.org/things/1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("jaguar", "cat.ttl")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(finds("lynx", "cat.ttl")); //$NON-NLS-1$ //$NON-NLS-2$
		String broken = search("syntaxError:line"); // Turtle and N-Triples syntax errors, as RDF/XML ones //$NON-NLS-1$
		assertTrue(broken, broken.contains("broken.ttl</title>") && broken.contains("broken.nt</title>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void ruleResourcesAreStoredAsRulesInTheTextIndex() throws Exception {
		IHttpIndexingService indexing = ServiceRegistry.lookup(IHttpIndexingService.class);
		LuceneService lucene = (LuceneService) ServiceRegistry.lookup(ILuceneService.class);
		int index = indexing.getLiveIndexAgent(IHttpIndexingService.S_SEARCH, "internal_consumer").getIndex(); //$NON-NLS-1$
		lucene.persist(index, ILuceneService.ActionType.NORMAL); // the look-ups read what is committed
		// Rules are stored per application, so the look-ups use the app id of the rule's resource.
		String appId = indexing.getIndexingContext().getAppId(repository().fetch("rules", "bugs")); //$NON-NLS-1$ //$NON-NLS-2$
		TextRuleProperty[] text = lucene.getTextRuleProperties("http://example.org/bugs", "application/xml", appId, index); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, text.length);
		// The rule's match, field name and weight come back as written.
		assertEquals("/bug/owner owner 2.0", text[0].getMatch() + " " + text[0].getName() + " " + text[0].getWeight()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RdfRuleProperty[] rdf = lucene.getRdfRuleProperties("http://example.org/cats#", appId, index); //$NON-NLS-1$
		// The Turtle rule comes back with "rdf" as its object.
		assertEquals("http://example.org/cats#hidden rdf", rdf[0].getPredicate() + " " + rdf[0].getObject()); //$NON-NLS-1$ //$NON-NLS-2$
		// The memos rule sets default none for its content type.
		assertEquals(DefaultTextIndexing.None, lucene.getDefaultTextIndexingRuleForContentType("application/x.memo+xml", appId, index)); //$NON-NLS-1$
	}
}
