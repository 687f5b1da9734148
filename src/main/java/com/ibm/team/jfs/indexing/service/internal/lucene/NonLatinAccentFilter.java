package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 *  This filter replaces a set of accented Latin characters with their ASCII base letters. It does not cover all ISO-8859 characters.
 */
public final class NonLatinAccentFilter extends TokenFilter {
	
	private TermAttribute termAtt;
	
	protected NonLatinAccentFilter(TokenStream input) {
		super(input);
		this.termAtt    = addAttribute(TermAttribute.class);		
	}

	/**
	 * Each character maps to exactly one character, so the term length never changes and the
	 * buffer is edited in place.
	 */
	@Override
	public boolean incrementToken() throws IOException {
		
		if (! this.input.incrementToken()) {
			return false; 	
		}			
		
		// Characters not listed pass through unchanged; for example, "ä" stays as it is.
		char[] termBuffer = termAtt.termBuffer();
		int length = this.termAtt.termLength();
		
		// replace the known accented characters in place
		for (int i = 0; i < length; i++) {
			char c = termBuffer[i];			
			termBuffer[i] = toNonAccentuatedCharacter(c);	
		}		
		return true;
	}

	/**
	 * Case is kept, and both dotless ı and dotted İ map to the plain letter, so "çiğ" becomes
	 * "cig". Unlike umlautAsDoubleCharacter, ö and ü become a single letter here.
	 */
	private char toNonAccentuatedCharacter(char c) {
		switch (c) {
			case '\u00e7':  // &#231; LATIN SMALL LETTER C WITH CEDILLA
				return 'c';
			case '\u00c7':  // &#199; LATIN CAPITAL LETTER C WITH CEDILLA
				return 'C';
			case '\u00f6':  // &#246; LATIN SMALL LETTER O WITH DIAERESIS
				return 'o';
			case '\u00d6':  // &#214; LATIN CAPITAL LETTER O WITH DIAERESIS
				return 'O';
			case '\u00fc':  // &#252; LATIN SMALL LETTER U WITH DIAERESIS
				return 'u';
			case '\u00dc':  // &#220; LATIN CAPITAL LETTER U WITH DIAERESIS
				return 'U';
			case '\u011f':  // &#287; LATIN SMALL LETTER G WITH BREVE
				return 'g';
			case '\u011e':  // &#286; LATIN CAPITAL LETTER G WITH BREVE
				return 'G';
			case '\u0131':  // &#305; LATIN SMALL LETTER DOTLESS I
				return 'i';
			case '\u0130':  // &#304; LATIN CAPITAL LETTER I WITH DOT ABOVE
				return 'I';
			case '\u015f':  // &#351; LATIN SMALL LETTER S WITH CEDILLA
				return 's';
			case '\u015e':  // &#350; LATIN CAPITAL LETTER S WITH CEDILLA
				return 'S';	
			default:
				return c;				
		}
	}

}
