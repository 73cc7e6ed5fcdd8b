package com.tm.mms.TeleMessageClientApp.data.vcard;

import android.util.Base64;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads vCard 2.1, 3.0 and 4.0 data: one or more BEGIN:VCARD ... END:VCARD blocks of
 * "group.NAME;PARAM=VALUE:value" lines. Folded lines are joined, quoted-printable values
 * (with their soft line breaks) and Base64 text values are decoded, and 3.0/4.0 escapes are
 * undone. Binary values such as PHOTO are kept as Base64 text.
 */
public class VCardParser {
	private static final String TAG = "VCardParser";

	private static final String VERSION_21 = "2.1";
	private static final Set<String> VERSIONS = new HashSet<String>(Arrays.asList(VERSION_21, "3.0", "4.0"));
	private static final Set<String> ENCODINGS = new HashSet<String>(Arrays.asList(
			"7BIT", "8BIT", "QUOTED-PRINTABLE", "BASE64", "B"));
	private static final Set<String> BINARY_PROPERTIES = new HashSet<String>(Arrays.asList(
			"PHOTO", "LOGO", "SOUND", "KEY"));
	/**
	 * Properties whose value is a ';'-separated list of parts; the separators are kept.
	 */
	private static final Set<String> STRUCTURED_PROPERTIES = new HashSet<String>(Arrays.asList(
			"N", "ADR", "ORG", "GEO"));

	/**
	 * Parses data into builder, one VNode per vCard.
	 *
	 * @param charset the charset of quoted-printable and Base64 text values that name none
	 * @return false when data holds no vCard or is not well formed
	 */
	public boolean parse(String data, String charset, VDataBuilder builder) {
		if (data == null) {
			return false;
		}
		try {
			parseLines(joinLines(data.split("\r\n|\r|\n", -1)), charset, builder);
			return true;
		} catch (VCardException e) {
			Log.w(TAG, "Could not parse vCard: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Joins the physical lines into property lines: a line starting with a space or a tab goes
	 * on the line before it (without that first blank), a quoted-printable value ending with '='
	 * goes on with the next line, and a Base64 value goes on with the next lines that hold no
	 * ':'. Blank lines end a value and are dropped.
	 */
	private static List<String> joinLines(String[] physicalLines) {
		List<String> lines = new ArrayList<String>();
		StringBuilder current = null;
		for (String line : physicalLines) {
			if (current != null && isQuotedPrintable(current) && current.charAt(current.length() - 1) == '=') {
				current.setLength(current.length() - 1);
				current.append(line);
				continue;
			}
			if (line.trim().length() == 0) {
				if (current != null) {
					lines.add(current.toString());
					current = null;
				}
				continue;
			}
			char first = line.charAt(0);
			if (current != null && (first == ' ' || first == '\t')) {
				current.append(line.substring(1));
				continue;
			}
			if (current != null && isBase64(current) && line.indexOf(':') < 0) {
				current.append(line.trim());
				continue;
			}
			if (current != null) {
				lines.add(current.toString());
			}
			String start = line.replaceFirst("^\\s+", "");
			current = new StringBuilder(isQuotedPrintable(start) ? start.trim() : start);
		}
		if (current != null) {
			lines.add(current.toString());
		}
		return lines;
	}

	private static boolean isQuotedPrintable(CharSequence line) {
		String header = headerOf(line);
		return header != null && header.toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
	}

	private static boolean isBase64(CharSequence line) {
		String header = headerOf(line);
		if (header == null) {
			return false;
		}
		String upper = header.toUpperCase(Locale.US);
		return upper.contains("BASE64") || upper.contains("ENCODING=B;") || upper.endsWith("ENCODING=B");
	}

	private static String headerOf(CharSequence line) {
		int colon = indexOfUnquoted(line, ':');
		return colon < 0 ? null : line.subSequence(0, colon).toString();
	}

	private void parseLines(List<String> lines, String defaultCharset, VDataBuilder builder) throws VCardException {
		boolean inCard = false;
		int cards = 0;
		String version = VERSION_21;
		for (String line : lines) {
			int colon = indexOfUnquoted(line, ':');
			if (colon < 0) {
				throw new VCardException("No ':' in line \"" + line + "\"");
			}
			List<String> header = splitUnquoted(line.substring(0, colon), ';');
			String value = line.substring(colon + 1);
			String name = header.get(0).trim();
			name = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
			if (name.length() == 0) {
				throw new VCardException("No property name in line \"" + line + "\"");
			}

			if (name.equals("BEGIN")) {
				if (!value.trim().equalsIgnoreCase("VCARD")) {
					throw new VCardException("Unknown object BEGIN:" + value);
				}
				if (inCard) {
					throw new VCardException("A vCard begins inside another vCard");
				}
				inCard = true;
				version = VERSION_21;
				builder.startRecord();
				continue;
			}
			if (name.equals("END")) {
				if (!inCard || !value.trim().equalsIgnoreCase("VCARD")) {
					throw new VCardException("END:" + value + " without BEGIN:VCARD");
				}
				inCard = false;
				cards++;
				builder.endRecord();
				continue;
			}
			if (!inCard) {
				throw new VCardException("Property " + name + " outside a vCard");
			}
			if (name.equals("VERSION")) {
				version = value.trim();
				if (!VERSIONS.contains(version)) {
					throw new VCardException("Unsupported vCard version " + version);
				}
			}
			builder.addProperty(parseProperty(name, header, value, version, defaultCharset));
		}
		if (inCard) {
			throw new VCardException("A vCard has no END:VCARD");
		}
		if (cards == 0) {
			throw new VCardException("No vCard in the data");
		}
	}

	private PropertyNode parseProperty(String name, List<String> header, String value, String version,
			String defaultCharset) throws VCardException {
		Set<String> types = new LinkedHashSet<String>();
		String encoding = null;
		String charset = null;
		for (int i = 1; i < header.size(); i++) {
			String param = header.get(i).trim();
			if (param.length() == 0) {
				continue;
			}
			int eq = param.indexOf('=');
			if (eq < 0) {
				// vCard 2.1 gives types and encodings without a parameter name: "TEL;CELL;VOICE:"
				String upper = param.toUpperCase(Locale.US);
				if (ENCODINGS.contains(upper)) {
					encoding = upper;
				} else {
					types.add(param);
				}
				continue;
			}
			String key = param.substring(0, eq).trim().toUpperCase(Locale.US);
			String paramValue = unquote(param.substring(eq + 1).trim());
			if (key.equals("TYPE")) {
				for (String type : splitUnquoted(paramValue, ',')) {
					type = unquote(type.trim());
					if (type.length() > 0) {
						types.add(type);
					}
				}
			} else if (key.equals("ENCODING")) {
				encoding = paramValue.toUpperCase(Locale.US);
			} else if (key.equals("CHARSET")) {
				charset = paramValue;
			}
		}

		String decoded;
		if ("QUOTED-PRINTABLE".equals(encoding)) {
			decoded = decodeQuotedPrintable(value, charsetFor(charset, defaultCharset));
		} else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
			String base64 = value.replaceAll("\\s", "");
			if (BINARY_PROPERTIES.contains(name)) {
				decoded = base64;
			} else {
				try {
					decoded = new String(Base64.decode(base64, Base64.DEFAULT), charsetFor(charset, defaultCharset));
				} catch (IllegalArgumentException e) {
					throw new VCardException("Bad Base64 value of " + name);
				}
			}
		} else if (VERSION_21.equals(version)) {
			decoded = value;
		} else {
			decoded = unescape(value, STRUCTURED_PROPERTIES.contains(name));
		}

		PropertyNode node = new PropertyNode();
		node.propName = name;
		node.propValue = decoded;
		node.paramMap_TYPE = types;
		return node;
	}

	/**
	 * Decodes "=XX" hex escapes; a '=' that ends a line is a soft line break and is dropped.
	 */
	private static String decodeQuotedPrintable(String value, Charset charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (c == '=') {
				if (i + 2 < length && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
					out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (i == length - 1) {
					// soft line break at the end of the value
				} else {
					out.write('=');
				}
			} else {
				byte[] bytes = String.valueOf(c).getBytes(charset);
				out.write(bytes, 0, bytes.length);
			}
		}
		return new String(out.toByteArray(), charset);
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

	/**
	 * Undoes the vCard 3.0 escapes \n, \, \; and \\. In a structured value \; stays as it is,
	 * so that ';' alone separates the parts.
	 */
	private static String unescape(String value, boolean structured) {
		StringBuilder sb = new StringBuilder(value.length());
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < length) {
				char next = value.charAt(i + 1);
				if (next == 'n' || next == 'N') {
					sb.append('\n');
					i++;
				} else if (next == ',' || next == '\\' || (next == ';' && !structured)) {
					sb.append(next);
					i++;
				} else {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static Charset charsetFor(String name, String defaultName) {
		Charset charset = lookUpCharset(name);
		if (charset == null) {
			charset = lookUpCharset(defaultName);
		}
		return charset != null ? charset : Charset.forName("UTF-8");
	}

	private static Charset lookUpCharset(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unknown charset " + name);
			return null;
		}
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	private static int indexOfUnquoted(CharSequence s, char c) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> splitUnquoted(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == separator && !quoted) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts;
	}
}
