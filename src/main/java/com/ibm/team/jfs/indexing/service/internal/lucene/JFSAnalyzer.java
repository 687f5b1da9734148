package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.locale.ILocaleService;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.util.Version;

/**
 * The analyzer of the text indexes, in indexing mode or in a query mode of
 * {@link MultiCharacterFilter}: tokens split on white space and double quotes, lower cased,
 * stripped of combining marks, of Turkish accents for a Turkish locale and of inner
 * punctuation, then with their multi-character forms and umlauts expanded.
 * With the CJK analyzer activated, {@link JFSCJKAnalyzer} does the work.
 * A query-mode instance serves one query parse, as {@link #hasUmlaut()} reports on it.
 */
public final class JFSAnalyzer extends Analyzer {
	private final int queryMode;
	private ILocaleService localeService;
	private Analyzer cjkAnalyzer;
	private final List<MultiCharacterFilter> queryFilters = new ArrayList<MultiCharacterFilter>();

	public JFSAnalyzer() {
		this(MultiCharacterFilter.Q_INDEXING);
	}

	public JFSAnalyzer(int queryMode) {
		this.queryMode = queryMode;
	}

	public void setLocaleService(ILocaleService localeService) {
		this.localeService = localeService;
	}

	public void setActivateCJKAnalyzer(boolean activateCJKAnalyzer) {
		this.cjkAnalyzer = activateCJKAnalyzer ? new JFSCJKAnalyzer(Version.LUCENE_36, null) : null;
	}

	/** Whether a query analyzed so far holds an umlaut, so that it must be parsed again expanded. */
	public boolean hasUmlaut() {
		for (MultiCharacterFilter filter : this.queryFilters) {
			if (filter.hasUmlaut) {
				return true;
			}
		}
		return false;
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		if (this.cjkAnalyzer != null) {
			return this.cjkAnalyzer.tokenStream(fieldName, reader);
		}
		TokenStream result = new CharTokenizer(Version.LUCENE_36, reader) {
			@Override
			protected boolean isTokenChar(int c) {
				return !Character.isWhitespace(c) && c != '"' && c != '\u201c' && c != '\u201d';
			}
		};
		result = new LowerCaseFilter(Version.LUCENE_36, result);
		result = new CombiningUnicodeFilter(result);
		if (this.localeService != null && "tr".equals(this.localeService.getLocale().getLanguage())) { //$NON-NLS-1$
			result = new NonLatinAccentFilter(result);
		}
		result = new PunctuationFilter(result);
		MultiCharacterFilter filter = new MultiCharacterFilter(result, this.queryMode);
		if (this.queryMode != MultiCharacterFilter.Q_INDEXING) {
			this.queryFilters.add(filter);
		}
		return filter;
	}
}
