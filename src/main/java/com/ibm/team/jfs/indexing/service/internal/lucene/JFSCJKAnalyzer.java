/*
 * Builds the token chain for CJK text: standard tokenization, width normalization, lowercasing,
 * bigram formation, a filter that adds single-character tokens around each bigram, and an optional
 * stop filter last. The inner filter buffers each bigram and, over successive calls, emits its
 * leading character, the bigram and its trailing character, skipping a leading character already
 * emitted by the previous bigram. Other tokens pass through unchanged.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKBigramFilter;
import org.apache.lucene.analysis.cjk.CJKWidthFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.Version;

public class JFSCJKAnalyzer extends ReusableAnalyzerBase {
	protected final Version matchVersion;
	protected final Set<String> stopWords;

	public JFSCJKAnalyzer(Version matchVersion, Set<String> stopWords) {
		this.matchVersion = matchVersion;
		this.stopWords = stopWords;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		final StandardTokenizer src = new StandardTokenizer(matchVersion, reader);
		TokenStream result = new CJKWidthFilter(src);
		result = new LowerCaseFilter(matchVersion, result);
		result = new CJKBigramFilter(result);
		result = new GenerateUnigramForCJKBigramFilter(result);
		// Stop words are applied after unigrams are generated, so single characters are filtered
		// too; a null or empty set leaves the filter out.
		if (stopWords != null && !stopWords.isEmpty()) {
			result = new StopFilter(matchVersion, result, stopWords);
		}
		return new TokenStreamComponents(src, result);
	}
	
	private static class GenerateUnigramForCJKBigramFilter extends TokenFilter {

		private final CharTermAttribute termAtt;
		private final OffsetAttribute offsetAtt;
		private final TypeAttribute typeAttr;
		/**
		 * End offset of the last bigram or passed-through token; -1 before any, so the first
		 * bigram's leading character is always emitted.
		 */
		private int lastOffset = -1;
		private char[] curTermBuffer;
		private int curTermLength;
		private CJKLocation cjkLoc;
		private int tokStart;
		private int tokEnd;

		private enum CJKLocation {
			FIRST_CHAR, MAIN, LAST_CHAR
		}

		private GenerateUnigramForCJKBigramFilter(TokenStream tokenStream) {
			super(tokenStream);
			termAtt = addAttribute(CharTermAttribute.class);
			offsetAtt = addAttribute(OffsetAttribute.class);
			typeAttr = addAttribute(TypeAttribute.class);
		}

		@Override
		public boolean incrementToken() throws IOException {
			if (curTermBuffer == null) {
				// fetch the next input token and remember its text and offsets
				if (!input.incrementToken()) {
					return false;
				}

				// The text is cloned because the shared term attribute is overwritten by each
				// emitted piece.
				curTermBuffer = termAtt.buffer().clone();
				curTermLength = termAtt.length();
				cjkLoc = CJKLocation.FIRST_CHAR;
				tokStart = offsetAtt.startOffset();
				tokEnd = offsetAtt.endOffset();
			}

			// non-bigram tokens pass through unchanged
			if (!isCJKBigramToken() && cjkLoc == CJKLocation.FIRST_CHAR) {
				clearAttributes();
				termAtt.copyBuffer(curTermBuffer, 0, curTermLength);
				offsetAtt.setOffset(tokStart, tokEnd);
				lastOffset = tokEnd;
				curTermBuffer = null;
				return true;
			}
			if (cjkLoc == CJKLocation.FIRST_CHAR) {
				// emit the leading unigram only if it was not covered by the previous bigram
				if (tokStart >= lastOffset) {
					clearAttributes();
					int first = Character.codePointAt(curTermBuffer, 0);
					// A first code point equal to the first char fits in one char; otherwise it is
					// a surrogate pair taking two chars and two offset units.
					if (first == curTermBuffer[0]) {
						termAtt.copyBuffer(curTermBuffer, 0, 1);
						offsetAtt.setOffset(tokStart, tokStart + 1);
					}
					else {
						termAtt.copyBuffer(curTermBuffer, 0, 2);
						offsetAtt.setOffset(tokStart, tokStart + 2);
					}
					cjkLoc = CJKLocation.MAIN;
					return true;
				}
				else {
					cjkLoc = CJKLocation.MAIN;
				}
			}
			if (cjkLoc == CJKLocation.MAIN) {
				clearAttributes();
				termAtt.copyBuffer(curTermBuffer, 0, curTermLength);
				offsetAtt.setOffset(tokStart, tokEnd);
				lastOffset = tokEnd;
				cjkLoc = CJKLocation.LAST_CHAR;
				return true;
			}
			// CJKLocation.LAST_CHAR
			else {
				clearAttributes();
				int index = Character.offsetByCodePoints(curTermBuffer, 0, curTermLength, 0, 1);
				// The index after the first code point equals length minus one only when the
				// trailing code point is one char; otherwise it starts there and spans two chars.
				if (index == curTermLength - 1) {
					termAtt.copyBuffer(curTermBuffer, curTermLength - 1, 1);
					offsetAtt.setOffset(tokEnd - 1, tokEnd);
				}
				else {
					termAtt.copyBuffer(curTermBuffer, index, 2);
					offsetAtt.setOffset(tokStart + index, tokEnd);
				}
				lastOffset = tokEnd;
				curTermBuffer = null;
				return true;
			}
		}

		private boolean isCJKBigramToken() {
			if (typeAttr != null) {
				// token types are string constants, so == is used
				String type = typeAttr.type();
				if ("<DOUBLE>" == type) {
					return true;
				}
				return false;
	        }
			return false;
		}

		@Override
		public void reset() throws IOException {
			super.reset();
			// Dropping the buffered token and offset lets a reused stream start fresh rather than
			// resume a half-emitted bigram.
			curTermBuffer = null;
			lastOffset = -1;
		}
	}
}
