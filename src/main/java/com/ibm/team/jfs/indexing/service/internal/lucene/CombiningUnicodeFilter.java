/*
 * Token filter that deletes characters in the 0x0300 to 0x036F range from each term, working in
 * place in the term buffer, and skips any term left empty.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Filter that removes combining unicode characters in the range 0x0300 thru 0x036F
 */

public final class CombiningUnicodeFilter extends TokenFilter {
	private TermAttribute termAtt= addAttribute(TermAttribute.class);

	protected CombiningUnicodeFilter(TokenStream input) {
		super(input);
	}

	private boolean isCombiningUnicode(char c) {
		if ((0x0300 <= c) && (c <= 0x036F))
			return true;
		
		return false;
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		if (!this.input.incrementToken()) return false;

		char[] termBuffer= this.termAtt.termBuffer();
		// copyOffset marks where the current run of combining characters starts, or -1 outside a
		// run. At the next ordinary character the rest of the buffer is shifted left over the run
		// and scanning resumes there. For a three-character term with only the middle one
		// combining, the run starts at 1, the last character moves to 1, and length becomes
		// 3-(2-1)=2.
		int copyOffset= -1;
		int length= this.termAtt.termLength();
		for (int i= 0; i < length; i++) {
			char c= termBuffer[i];
			if (isCombiningUnicode(c)) {
				if (copyOffset == -1)
						copyOffset= i;
			} else {
				if (copyOffset != -1) {
					System.arraycopy(termBuffer, i, termBuffer, copyOffset, length-i);
					length= length-(i-copyOffset);
					i= copyOffset;
					copyOffset= -1;
				}
			}
		}
		// A run that reaches the end of the term is removed by truncating the term.
		if (copyOffset != -1) {
			length= copyOffset;
		}
		if (length != this.termAtt.termLength()) {
			// A term made only of combining characters is dropped by recursing to the next token.
			if (length == 0) {
				return incrementToken();
			}
			else this.termAtt.setTermBuffer(termBuffer, 0, length);
		}
		return true;
	}
}
