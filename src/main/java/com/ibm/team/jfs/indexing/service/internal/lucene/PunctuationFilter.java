package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public final class PunctuationFilter extends TokenFilter{

	private TermAttribute termAtt = addAttribute(TermAttribute.class);
	
	private final static String VERSION_PATTREN = "\\d+\\.\\d+(\\.\\d+)*"; //$NON-NLS-1$
	
	protected PunctuationFilter(TokenStream input) {
		super(input);
	}

	/**
	 * Method to check if a character is matches any punctuation. Excludes the
	 * "." (full stop) character if fullStopNeeded is set to true
	 * 
	 * @param ch
	 *            The character to check.
	 * @param fullStopNeeded
	 *            The flag denoting if a "." must be kept, i.e. not treated
	 *            as punctuation.
	 * @return The flag denoting if the provided char matches any punctuation.
	 */
	private boolean isPunctuation(char ch, final boolean fullStopNeeded) {
		
		switch(ch) {
		case '('    : case ')'    : case ','    : case ':'    : case ';'    : 
		case '<'    : case '>'    : case '?'    : case '['    : case ']'    : case '{'    : 
		case '}'    : case '/'    : case '-'    : 
		case '!'    :
		case '\u00AB' : case '\u00BB' : case '\u0145' : case '\u0146' : case '\u0147' : case '\u0148' :
		case '\u2012' : case '\u2013' : case '\u2014' : case '\u2015' :
		case '\u2019' :
		case '\u2044' :
		case '\u2053' :
			return true;
		case '.' : 
			return !fullStopNeeded;
		default:
			return false;
		}
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		int punctuationStart = -1;
	    while (input.incrementToken()) {
	    	char[] buf = termAtt.termBuffer();
	    	punctuationStart = -1;
	    	int len = termAtt.termLength();
	    	/**
	    	 * check if term matches version string
	    	 * If it matches, we must not filter out any dots in that term
	    	 */
	    	String term = String.valueOf(buf).substring(0, len);
	    	// The whole term must match, so "1.2.3" keeps its dots while "end." loses its trailing
	    	// full stop.
	    	boolean isNum = Pattern.matches(VERSION_PATTREN, term);
	    	for(int i=0; i<len; i++) {
	    		if(isPunctuation(buf[i], isNum)) {
		    		if(punctuationStart == -1) {
		    			punctuationStart = i;
		    		}
		    	} else {
		    		if(punctuationStart != -1) {
		    			// Shift the rest of the term left over the punctuation run. For "a--b" the
		    			// run is 1..2 and i is 3, so "b" moves to index 1 and len goes from 4 to
		    			// 2.
		    			System.arraycopy(buf, i, buf, punctuationStart, len-i);
		    			len = len - (i - punctuationStart);
		    			// The loop's i++ then moves past the character just copied to
		    			// punctuationStart, which is already known not to be punctuation.
		    			i = punctuationStart;
		    			punctuationStart = -1;
		    		}
		    			
		    	}
	    	}
	    	// A run that reaches the end of the term is cut off rather than shifted.
	    	if(punctuationStart!=-1) {
	    		len = punctuationStart;
	    	}
	    	// An unchanged token is passed on as is. A token left empty is dropped and the next
	    	// input token is read instead.
	    	if(len == termAtt.termLength()) {
	    		//token did not change - use it
	    		return true;
	    	} else if (len != 0) {
	    		//token has changed and is not "empty" - use the "filtered" token
	    		termAtt.setTermBuffer(buf, 0, len);
	    		return true;
	    	}
	    	//token is empty - get another
	    }
	    return false;
	}

}
