package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * The filter is based on the assumption that every multi-character equivalence is utilized, for example, both &#223; and
 * ss are indexed as ss, or both &#230; and ae are indexed as ae.
 * 
 * This assumption leads to the idea that the input stream does not have to be changed with a search string if the index
 * contain a multi-character equivalence form. However, when the search string contains a multi-character equivalence
 * form and the index contains an other representation, we have to use its replacements or we can change the search string
 * to its original character accordingly.
 * 
 * It turns out that in this case, the search is much slower because each query term creates an additional term query. 
 * A term query is for the original term and the other term queries is for its replacements.
 * Imagine the number of all additional queries: product of all multi-characters * number of all positions for every
 * multi-character form.
 * 
 * To avoid too much queries, we get rid of additional queries for all multi-character equivalence forms (&#230; -&gt; ae),
 * but have still one additional query for umlauts (&#228; -&gt; ae) because they are utilized in many languages.
 */
public final class MultiCharacterFilter extends TokenFilter {
	/**
	 * These are bit flags and may be combined; only Q_QUERY and Q_QUERY_EXPAND_UMLAUT are tested
	 * in this class.
	 */
	public static final int Q_INDEXING             = 1;
	public static final int Q_QUERY                = Q_INDEXING << 1;
	public static final int Q_QUERY_EXPAND_UMLAUT  = Q_INDEXING << 2;
	/**
	 * Set when any umlaut is seen, whatever the mode. Nothing in this class resets it.
	 */
	public boolean hasUmlaut = false;

	private TermAttribute termAtt;
	private PositionIncrementAttribute posIncAtt;

	private int queryMode;
	private char[] pendingTermBuffer;
	private int pendingLength = -1;

	protected MultiCharacterFilter(TokenStream input, int queryMode) {
		super(input);
		this.termAtt    = addAttribute(TermAttribute.class);
		this.posIncAtt  = addAttribute(PositionIncrementAttribute.class);
		this.queryMode  = queryMode;
	}

	/**
	 * None of these characters is an umlaut, so for any character at most one of the two maps
	 * applies.
	 */
	private String multiCharacter(char c) {
		switch (c) {
			case '\u00df':  // &#223; LATIN SMALL LETTER SHARP S
				return "ss";
			case '\u00e6':  // &#230; LATIN SMALL LETTER AE
				return "ae";
			case '\u0133':  // &#307; LATIN SMALL LIGATURE IJ
				return "ij";
			case '\u0153':  // &#339; LATIN SMALL LIGATURE OE
				return "oe";
			case '\u20a7':  // &#8359 PESETA SIGN
				return "pts";
			case '\u2116':  // &#8470 NUMERO SIGN
				return "no";
			case '\u2122':  // &#8482 TRADE MARK SIGN
				return "tm";
			case '\ufb01':  // &#64257; LATIN SMALL LIGATURE FI
				return "fi";
			case '\ufb02':  // &#64258; LATIN SMALL LIGATURE FL
				return "fl";
			default:
				return null;
		}
	}

	@Override
	public boolean incrementToken() throws IOException {
		// A variant queued by the previous call is emitted before any new input is read.
		if (this.pendingLength != -1) {
			this.termAtt.setTermBuffer(this.pendingTermBuffer, 0, this.pendingLength);
			this.posIncAtt.setPositionIncrement(0); // the variant stands at the place of its word

			this.pendingLength = -1;
			return true;
		} else if (!input.incrementToken()) {
			return false;
		} else {
			char[] termBuffer = this.termAtt.termBuffer();
			int length = this.termAtt.termLength();
			int pendingIndex = 0;

			// i skips over inserted characters so they are not examined again. pendingIndex
			// follows the same character in the pending copy, where it may sit elsewhere. In
			// indexing mode, "müße" is emitted as "müsse", and then "muesse" is emitted at the
			// same position.
			for (int i = 0; i < length;) {
				char c = termBuffer[i];
				String multiCharacters = umlautAsDoubleCharacter(c);

				int multiCharactersLength;
				if (multiCharacters != null) {
					this.hasUmlaut = true;
					// Outside Q_QUERY an umlaut starts or extends a second, umlaut-expanded
					// variant. With Q_QUERY no variant is built, and only hasUmlaut is set.
					if ((this.queryMode & Q_QUERY) == 0) {          // if NOT Q_QUERY
						multiCharactersLength = multiCharacters.length();

						if (this.pendingLength == -1) {
							this.pendingLength = length;
							pendingIndex = i; // the copy below holds the term as expanded so far

							// The pending buffer is sized for this first expansion; for example, a
							// term of length 4 with "ue" needs 5. Later expansions grow it.
							if (this.pendingTermBuffer == null || this.pendingTermBuffer.length < length + multiCharactersLength - 1) {
								this.pendingTermBuffer = new char[length + multiCharactersLength - 1];
							}
							System.arraycopy(termBuffer, 0, this.pendingTermBuffer, 0, this.pendingLength);
						} else {
							int pendingTermBufferLength;
							if ((pendingTermBufferLength = this.pendingTermBuffer.length) < this.pendingLength + multiCharactersLength - 1) {
								// Growing to twice the size plus the insert always leaves room;
								// for example, a size of 5 with "ss" grows to 12.
								char[] newBuffer = new char[pendingTermBufferLength * 2 + multiCharactersLength];

								System.arraycopy(this.pendingTermBuffer, 0, newBuffer, 0, pendingTermBufferLength);
								this.pendingTermBuffer = newBuffer;
							}
						}
						// The tail after the replaced character is shifted right by length minus
						// one before the replacement is written. For example, "müße" becomes
						// "mueße".
						System.arraycopy(this.pendingTermBuffer, pendingIndex + 1, this.pendingTermBuffer, pendingIndex + multiCharactersLength, this.pendingLength - pendingIndex - 1);
						multiCharacters.getChars(0, multiCharactersLength, this.pendingTermBuffer, pendingIndex);
						this.pendingLength += multiCharactersLength - 1;
						pendingIndex += multiCharactersLength - 1;
					}
				}
				multiCharacters = multiCharacter(c);

				if (multiCharacters != null) {
					multiCharactersLength = multiCharacters.length();

					// An open variant must receive the same multi-character expansions as the main
					// term, or the two would differ in more than the umlaut.
					if (this.pendingLength != -1) {
						int pendingTermBufferLength = this.pendingTermBuffer.length;

						if (pendingTermBufferLength < this.pendingLength + multiCharactersLength - 1) {
							char[] newBuffer = new char[pendingTermBufferLength * 2 + multiCharactersLength];

							System.arraycopy(this.pendingTermBuffer, 0, newBuffer, 0, pendingTermBufferLength);
							this.pendingTermBuffer = newBuffer;
						}
						System.arraycopy(this.pendingTermBuffer, pendingIndex + 1, this.pendingTermBuffer, pendingIndex + multiCharactersLength, this.pendingLength - pendingIndex - 1);
						multiCharacters.getChars(0, multiCharactersLength, this.pendingTermBuffer, pendingIndex);
						this.pendingLength += multiCharactersLength - 1;
						pendingIndex += multiCharactersLength - 1;
					}
					// Replace the token to enable multi-character equivalence feature

					if ((this.queryMode & Q_QUERY_EXPAND_UMLAUT) == 0) { // if NOT Q_QUERY_EXPAND_UMLAUT
						// Without Q_QUERY_EXPAND_UMLAUT, the main term is expanded as well. With
						// it, the main term keeps the character and only an open variant is
						// expanded.
						int termBufferLength = termBuffer.length;

						if (termBufferLength < length + multiCharactersLength - 1) {
							char[] newBuffer = new char[termBufferLength * 2 + multiCharactersLength];

							System.arraycopy(termBuffer, 0, newBuffer, 0, termBufferLength);
							termBuffer = newBuffer;
						}
						System.arraycopy(termBuffer, i + 1, termBuffer, i + multiCharactersLength, length - i - 1);
						multiCharacters.getChars(0, multiCharactersLength, termBuffer, i);
						length += multiCharactersLength - 1;
						i += multiCharactersLength - 1;
					}
				}
				pendingIndex++;
				i++;
			}
			// With Q_QUERY_EXPAND_UMLAUT, the expanded variant replaces the token instead of being
			// queued, so only one token is emitted.
			if (this.pendingLength != -1) {
				if ((this.queryMode & Q_QUERY_EXPAND_UMLAUT) != 0) { // if Q_QUERY_EXPAND_UMLAUT
					// Use the pending token
					termBuffer = this.pendingTermBuffer;
					length = this.pendingLength;
					this.pendingLength = -1;
				}
			}

			// Every expansion adds at least one character, so an unchanged length means nothing
			// was replaced.
			if (this.termAtt.termLength() != length) {
				this.termAtt.setTermBuffer(termBuffer, 0, length);
			}
			return true;
		}
	}

	/**
	 * The case of the first letter is kept; for example, "Ä" becomes "Ae".
	 */
	private String umlautAsDoubleCharacter(char c) {
		switch (c) {
			case '\u00e4':  // &#228; LATIN SMALL LETTER A WITH DIAERESIS
				return "ae";
			case '\u00c4':  // &#196; LATIN CAPITAL LETTER A WITH DIAERESIS
				return "Ae";
			case '\u00f6':  // &#246; LATIN SMALL LETTER O WITH DIAERESIS
				return "oe";
			case '\u00d6':  // &#214; LATIN CAPITAL LETTER O WITH DIAERESIS
				return "Oe";
			case '\u00fc':  // &#252; LATIN SMALL LETTER U WITH DIAERESIS
				return "ue";
			case '\u00dc':  // &#220; LATIN CAPITAL LETTER U WITH DIAERESIS
				return "Ue";
			default:
				return null;
		}
	}
}
