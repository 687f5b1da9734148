package com.ibm.team.jfs.indexing.service.internal.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.jazz.host.JazzServer;
import com.ibm.team.jazz.host.ServerTestSupport;

/**
 * The analyzer and the query parser of the text indexes as LuceneService runs them: text stored through the
 * storage endpoint is found through the search endpoint by a query in another case, spelling or length.
 */
public class JFSAnalyzerTest extends ServerTestSupport {
	private static final String TOKYO = "\u6771\u4eac\u90fd"; // one word of three ideographs //$NON-NLS-1$
	private static final String KYOTO = "\u4eac\u90fd"; // its last two //$NON-NLS-1$

	private static void put(String name, String text) throws Exception {
		// The charset is named so the umlauts, sharp s and ideographs are decoded as UTF-8.
		int code = call("PUT", "storage/words/" + name, "text/plain; charset=UTF-8", text).getResponseCode(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// 200 when the resource already exists, 201 when it is created.
		assertTrue(name + " " + code, code == 200 || code == 201); //$NON-NLS-1$
	}

	/** Whether the search finds the resource storage/words/<name>. */
	private static boolean finds(String query, String name) throws Exception {
		String found = body(call("GET", "search?q=" + URLEncoder.encode(query, "UTF-8"), null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Matches the whole URI in the title, so a name only matches itself, case included.
		return found.contains("<title>" + server.getPublicUriRoot() + "storage/words/" + name + "</title>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Restarts the server on its data directory and port, with the CJK analyzer activated or not. */
	private static void restart(boolean cjk) throws Exception {
		// The port is kept so the public URI root, and with it the titles finds looks for, stay
		// the same.
		int port = new URL(server.getPublicUriRoot()).getPort();
		server.stop();
		if (cjk)
			System.setProperty(LuceneService.CFG_ACTIVATE_CJK_ANALYZER, "true"); //$NON-NLS-1$
		try {
			server = JazzServer.start(dataDir, port);
		} finally {
			// Cleared right after start: the started server keeps the setting until the next
			// restart, and later starts default to off.
			System.clearProperty(LuceneService.CFG_ACTIVATE_CJK_ANALYZER);
		}
	}

	@BeforeClass
	public static void storeWords() throws Exception {
		put("Mixed.txt", "Mixed CASE Words"); //$NON-NLS-1$ //$NON-NLS-2$
		put("Ticket.txt", "see RTC-1234 (release 4.0.1 of it), \"quoted\" end."); //$NON-NLS-1$ //$NON-NLS-2$
		put("umlaut.txt", "Herr M\u00fcller"); //$NON-NLS-1$ //$NON-NLS-2$
		put("expanded.txt", "Herr Mueller"); //$NON-NLS-1$ //$NON-NLS-2$
		put("street.txt", "Stra\u00dfe"); //$NON-NLS-1$ //$NON-NLS-2$
		put("walker.txt", "Fu\u00dfg\u00e4nger"); // sharp s before the umlaut //$NON-NLS-1$ //$NON-NLS-2$
		put("tokyo.txt", TOKYO); //$NON-NLS-1$
		// One wait here serves every test, since they only search.
		waitUntilIndexed(false);
	}

	@Test
	public void caseAndPunctuation() throws Exception {
		assertTrue(finds("mixed WORDS", "Mixed.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// The hyphen between letters and digits is dropped, so the joined form matches.
		assertTrue(finds("rtc1234", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("RTC-1234 release quoted end", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("4.0.1", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// The dotted number stays one term, so the digits without dots do not match it.
		assertFalse(finds("401", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// fields indexed unanalyzed are searched with their raw terms
		assertTrue(finds("uri:storage/words/Ticket.txt", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// The raw uri field is case-sensitive.
		assertFalse(finds("uri:storage/words/ticket.txt", "Ticket.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("uri:storage/words/M*", "Mixed.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void umlautsAndMultiCharacters() throws Exception {
		for (String query : new String[] { "m\u00fcller", "MUELLER" }) { //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(query, finds(query, "umlaut.txt") && finds(query, "expanded.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertTrue(finds("strasse", "street.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("stra\u00dfe", "street.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(finds("fussgaenger", "walker.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		// the expanded variant of a word takes its place, not the next one
		assertTrue(finds("\"herr mueller\"", "umlaut.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The terms the analyzer makes of a text, reusing its stream. */
	private static List<String> terms(JFSCJKAnalyzer analyzer, String text) throws Exception {
		// The analyzer hands out a reused stream, so it must be reset before and ended after each
		// text.
		TokenStream stream = analyzer.reusableTokenStream("content", new StringReader(text)); //$NON-NLS-1$
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		stream.reset();
		List<String> terms = new ArrayList<String>();
		while (stream.incrementToken())
			terms.add(term.toString());
		stream.end();
		return terms;
	}

	/** The setting lucene.cjk.analyzer.enabled, off by default, splits ideographs into bigrams when indexing and searching. */
	@Test
	public void cjkBigramsOnlyWhenActivated() throws Exception {
		JFSCJKAnalyzer analyzer = new JFSCJKAnalyzer(Version.LUCENE_36, null);
		assertEquals(terms(analyzer, TOKYO), terms(analyzer, TOKYO)); // a reused analyzer splits the next text alike
		// Without the CJK analyzer the three ideographs are one term, so their last two do not
		// match.
		assertFalse(finds(KYOTO, "tokyo.txt")); //$NON-NLS-1$
		restart(true);
		try {
			// Stored anew so this text is analyzed with the CJK setting active.
			put("tokyo-cjk.txt", TOKYO); //$NON-NLS-1$
			waitUntilIndexed(false);
			assertTrue(finds(KYOTO, "tokyo-cjk.txt")); //$NON-NLS-1$
		} finally {
			// In finally so later tests run with the default analyzer even if the assertion fails.
			restart(false);
		}
	}
}
