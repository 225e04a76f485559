/*
 * Parses XML from a Reader with a hand-written character state machine and reports start tags, end
 * tags and text to an XmlHandler as it meets them. The state code st chooses how each char is
 * handled. buffer_1 is a stack of states to resume after a tag, entity or markup block ends.
 * buffer_2 collects the current name, value or text, and buffer_attrs gathers the open tag's
 * attributes. Parsing ends when the root element closes or when input runs out.
 */
package ru.yandex;

import java.io.IOException;
import java.io.Reader;

public final class XmlParser {
	
	/**
	 * Парсит поток и передает события разбора в handler
	 */
	public static void parse(XmlHandler handler, Reader reader) {
		final XmlHandler h = handler;
		
		final char[] tcdata = "![CDATA".toCharArray();
		final char[] dtp = "!DOCTYP".toCharArray();
		
		// стек состояний
		int[] buffer_1 = new int[100];
		char[] buffer_2 = new char[8192];
		final StringBuilder buffer_3 = new StringBuilder(20);
		AttributeMap buffer_attrs = new AttributeMap();
		String buffer_attr = null;
		
		final char[] temp = new char[1024];

		String tag = null;
		int st = 14;
		int stp = 0;
		// глубина вложенности открытых тэгов
		int depth = 0;
		
		// f is the number of chars read into temp and cl the next index in it; fOld marks that the
		// previous char was '\r'.
		int f = 0;
		int fOld = 0;
		char cOld = '"';

		int ct = 0;
		
		try {
			char c;
			int cl = 0;
			
			while (true) {
				if (cl >= f) {
					f = reader.read(temp);
					if (f == -1) {
						break;
					}
					cl = 0;
				}

				c = temp[cl++];
				
				// Line endings are normalised: '\r' becomes '\n' and an '\n' right after it is
				// dropped, so "\r\n" yields one '\n'.
				if (c == '\n' && fOld != 0) {
					fOld = 0;
					continue;
				} else {
					if (fOld != 0) {
						fOld = 0;
					} else {
						if (c == '\r') {
							fOld = 1;
							c = '\n';
						}
					}
				}

				// Each char pushes at most one state and, apart from entity fallback, appends at
				// most one char, so growing here keeps the writes below in bounds.
				if (stp >= buffer_1.length) {
					final int[] grown = new int[buffer_1.length << 1];
					System.arraycopy(buffer_1, 0, grown, 0, buffer_1.length);
					buffer_1 = grown;
				}
				buffer_2 = ensureCapacity(buffer_2, ct + 1);

				switch (st) {
				case 14:
					// вне корневого элемента
					if (c == '<') {
						st = 5;
						// Text state 0 is pushed so that the '>' closing the root's start tag
						// resumes into element content.
						buffer_1[stp++] = 0;
						continue;
					}
					
					break;

				case 1:
					// текст в attr="vvvv"
					if (c == cOld) {
						// The value ends only at the quote kind that opened it, so a="it's" keeps
						// the apostrophe.
						buffer_attrs.put(buffer_attr, new String(buffer_2, 0, ct));
						ct = 0;
						st = 7;
						continue;
					}
					
					switch (c) {
					case ' ':
					case '\r':
					case '\n':
					case '\t':
						buffer_2[ct++] = ' ';
						continue;
						
					case '&':
						buffer_1[stp++] = st;
						buffer_3.setLength(0);
						// next state
						st = 6;
						continue;
					}
					
					buffer_2[ct++] = c;
					break;

				case 6:
					if (c == ';') {
						if (stp == 0) {
							st = 14;
						} else {
							st = buffer_1[--stp];
						}
						
						// Only the five named entities and numeric references are decoded. A
						// number is cast to char, so only its low 16 bits survive, and a malformed
						// one throws NumberFormatException out of parse.
						final String value = buffer_3.toString();
						buffer_3.setLength(0);

						if (value.equals("lt")) {
							buffer_2[ct++] = '<';
						} else if (value.equals("gt")) {
							buffer_2[ct++] = '>';
						} else if (value.equals("amp")) {
							buffer_2[ct++] = '&';
						} else if (value.equals("quot")) {
							buffer_2[ct++] = '"';
						} else if (value.equals("apos")) {
							buffer_2[ct++] = '\'';
						} else if (value.startsWith("#x")) {
							final int codePoint = Integer.parseInt(value.substring(2), 16);
							buffer_2[ct++] = (char) codePoint;
						} else if (value.startsWith("#")) {
							final int codePoint = Integer.parseInt(value.substring(1));
							buffer_2[ct++] = (char) codePoint;
						} else {
							// An unknown name is written back verbatim, so "&nbsp;" stays as six
							// chars; the buffer grows first because this writes length + 2 chars.
							buffer_2 = ensureCapacity(buffer_2, ct + value.length() + 2);
							buffer_2[ct++] = '&';
							final int l = value.length();
							for (int i = 0 ; i < l ; i++) {
								buffer_2[ct++] = (char) value.charAt(i);
							}
							buffer_2[ct++] = ';';
						}

						continue;
					}
					
					buffer_3.append(c);
					continue;

				case 13:
					// A processing instruction is skipped up to its first '>', then the popped
					// state resumes, with 0 replaced by 14.
					if (c == '>') {
						if (stp == 0) {
							st = 14;
						} else {
							st = buffer_1[--stp];
						}
						
						if (st == 0) st = 14;
					}
					
					break;

				// The return state is popped here and pushed back in every branch except '?'.
				case 5: {
					// состояние между < > в конструкции <tag attr=""/>
					final int ssp = stp == 0 ? 14 : buffer_1[--stp]; // следующий
					// state
					if (c == '/') {
						buffer_1[stp++] = ssp;
						st = 4;
					} else if (c == '?') {
						st = 13;
					} else if (c == '!') {
						tag = null;
						st = 16;
						buffer_1[stp++] = ssp;
						buffer_attrs.clear();
						// The '!' stays in buffer_2 so state 16 can match "!--", "![CDATA" and
						// "!DOCTYP" from its start.
						buffer_2[ct++] = c;
					} else {
						tag = null;
						st = 3;
						buffer_1[stp++] = ssp;
						buffer_attrs.clear();
						buffer_2[ct++] = c;
					}
					}
					break;
				
				case 7:
					if (c == '>') {
						if (stp == 0) {
							st = 14;
						} else {
							st = buffer_1[--stp];
						}
						// The attribute map is shared and cleared right after the call, so a
						// handler must read or copy attributes during startElement.
						h.startElement(tag, buffer_attrs);
						depth++;
						buffer_attrs.clear();
						tag = null;
					} else if (c == '/') {
						st = 11;
					} else if (!Character.isWhitespace(c)) {
						// qlName
						st = 2;
						buffer_2[ct++] = c;
					}
					break;

				// Runs on the char after '/' without checking it; start and end are reported
				// without changing depth, and a self-closing element at depth 0 ends the parse.
				case 11:
					// тэг <tag .../> открывается и сразу закрывается
					if (tag == null) {
						tag = new String(buffer_2, 0, ct);
					}
					h.startElement(tag, buffer_attrs);
					h.endElement(tag);
					if (depth == 0) {
						return;
					}
					buffer_attrs.clear();
					if (stp == 0) {
						st = 14;
					} else {
						st = buffer_1[--stp];
					}
					
					ct = 0;
					tag = null;
					break;

				case 3:
					// тэг <tag attr...
					if (c == '>') {
						if (tag == null) {
							tag = new String(buffer_2, 0, ct);
						}
						depth++;

						h.startElement(tag, buffer_attrs);
						buffer_attrs.clear();
						
						if (stp == 0) {
							st = 14;
						} else {
							st = buffer_1[--stp];
						}
						
						tag = null;
						ct = 0;
					} else {
						if (c == '/') {
							st = 11;
						} else if (Character.isWhitespace(c)) {
							tag = new String(buffer_2, 0, ct);
							st = 7;
							ct = 0;
						} else {
							// A ':' discards the chars before it, so "<ns:item>" is reported as
							// "item".
							if (c == ':') {
								// префикс неймспейса отбрасывается
								ct = 0;
							} else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
								buffer_2[ct++] = c;
							}
						}
					}
					break;

				case 17:
					if (c == '>') {
						// In "<!DOCTYPE a [<!ELEMENT a ANY>]>" the first '>' is kept because a '['
						// was seen and the last char is 'Y'; the second '>', after ']', ends it.
						if ((ct > 0 && buffer_2[ct - 1] == ']') || !containsChar(buffer_2, ct, '[')) {
							// конец
							if (stp == 0) {
								st = 14;
							} else {
								st = buffer_1[--stp];
							}
							
							if (st == 0) st = 14;
							ct = 0;
							continue;
						}
					}
					buffer_2[ct++] = c;
					break;

				case 12:
					if (c == '>') {
						// A comment ends at "-->" and is never passed to the handler.
						if (ct > 1 && buffer_2[ct - 1] == '-' && buffer_2[ct - 2] == '-') {
							// конец
							if (stp == 0) {
								st = 14;
							} else {
								st = buffer_1[--stp];
							}
							
							ct = 0;
							continue;
						}
					}
					buffer_2[ct++] = c;
					break;

				case 16:
					// состояние <!...
					if (c == '-') {
						// buffer_2 holds "!-" here, so a second '-' opens a comment.
						if (ct > 1 && buffer_2[ct - 1] == '-' && buffer_2[ct - 2] == '!') {
							st = 12;
							continue;
						}
					} else if (c == '[') {
						if (ct == 7) {
							if (sameChars(tcdata, buffer_2)) {
								st = 15;
								ct = 0;
								continue;
							}
						}
					} else if ((c == 'E')) {
						// Seven chars "!DOCTYP" plus 'E' start a DOCTYPE, skipped until its closing '>'.
						if (ct == 7) {
							if (sameChars(dtp, buffer_2)) {
								st = 17;
								ct = 0;
								continue;
							}
						}
					}
					buffer_2[ct++] = c;
					break;

				case 15:
					if (c == '>') {
						// The trailing "]]" is cut off and the content is passed raw, without
						// entity decoding; an empty section still calls characters with length 0.
						if (ct > 1 && buffer_2[ct - 1] == ']' && buffer_2[ct - 2] == ']') {
							// конец
							ct -= 2;
							h.characters(buffer_2, ct);
							if (stp == 0) {
								st = 14;
							} else {
								st = buffer_1[--stp];
							}							
							ct = 0;
							continue;
						}
					}

					buffer_2[ct++] = c;
					break;

				case 2:
					if (Character.isWhitespace(c)) {
						buffer_attr = new String(buffer_2, 0, ct);
						st = 8;
						ct = 0;
					} else if (c == '=') {
						buffer_attr = new String(buffer_2, 0, ct);
						st = 9;
						ct = 0;
					} else {
						buffer_2[ct++] = c;
					}
					break;

				case 4:
					// тэг </tag> без аттрибутов
					if (c == '>') {
						if (stp == 0) {
							st = 14;
						} else {
							st = buffer_1[--stp];
						}
						
						// The closing name is taken verbatim up to '>', including any prefix.
						tag = new String(buffer_2, 0, ct);
						depth--;
						h.endElement(tag);
						
						// Closing the root returns at once, so input after it is never read; input
						// that ends earlier just leaves the loop.
						if (depth == 0) {
							return;
						}

						ct = 0;
					} else {
						buffer_2[ct++] = c;
					}
					break;

				case 8:
					if (c == '=') {
						st = 9;
					}
					break;

				case 9:
					if (c == '"' || c == '\'') {
						cOld = c;
						st = 1;
					}
					break;

				case 0:
					// текст в <tag>asdcsdc</tag>
					if (c == '<') {
						buffer_1[stp++] = st;
						if (ct > 0) {
							// characters receives buffer_2 itself, which is reused for later text,
							// so a handler must copy what it keeps; entities are decoded into the
							// same run, so "a&amp;b" arrives as "a&b" in one call.
							h.characters(buffer_2, ct);
						}
						st = 5;
						ct = 0;
						continue;
					}
					
					if (c == '&') {
						buffer_1[stp++] = st;
						buffer_3.setLength(0);
						// next state
						st = 6;
						continue;
					}
					
					buffer_2[ct++] = c;
					break;
				}
			}

		} catch (IOException e) {
			// A reader that fails partway is reported, so a truncated parse is not taken as whole.
			throw new RuntimeException(e);
		}
	}

	private static boolean containsChar(char[] buf, int len, char c) {
		for (int i = 0; i < len; i++) {
			if (buf[i] == c) {
				return true;
			}
		}
		return false;
	}

	private static char[] ensureCapacity(char[] buf, int required) {
		if (required <= buf.length) {
			return buf;
		}
		// The new length is double the old one, or required if that is larger.
		final char[] grown = new char[Math.max(buf.length << 1, required)];
		System.arraycopy(buf, 0, grown, 0, buf.length);
		return grown;
	}

	/**
	 * Compares the first a1.length chars of both arrays, so a2 must be at least that long.
	 */
	private static boolean sameChars(char[] a1, char[] a2) {
		int i = a1.length - 1;
		while (i >= 0) {
			if (a1[i] != a2[i])
				return false;
			i--;
		}
		return true;
	}
}
