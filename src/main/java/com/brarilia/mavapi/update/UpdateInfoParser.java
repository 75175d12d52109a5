/*
 * Reads an XML update-info document whose root is UPDATE and turns its first MODULE element into a
 * ModuleEntry holding the module name, its VdfDate and a map of FILE entries keyed by file name.
 * verifyAndParseFile is the entry for files on disk: a missing file gives an empty entry,
 * otherwise SecurityCheck.checkIntegrity must pass before the whole file is read as UTF-8 and
 * handed to parse. parse hands MODULE to readModule, which calls readFileEntry for each FILE, and
 * any element no branch handles goes to skip. Each helper starts with the parser on an element's
 * START_TAG and leaves it on that element's END_TAG, so the caller's next() moves on to the
 * sibling.
 */
package com.brarilia.mavapi.update;

import android.util.Log;
import android.util.Xml;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Parses the module and file information of an update info file.
 *
 */
public class UpdateInfoParser {

	/**
	 * A null namespace makes require skip the namespace check, so only the event type and the tag
	 * name are compared.
	 */
	private final static String NAMESPACE = null;

	static ModuleEntry parse(String updateString) throws ParseException {
		try (StringReader r = new StringReader(updateString)) {
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Namespace processing is off, so getName returns raw tag names and they are
				// compared as written.
				parser.setFeature(
						"http://xmlpull.org/v1/doc/features.html#process-namespaces",
						false);
				parser.setInput(r);
				// nextTag moves past leading whitespace to the root start tag, so require can
				// check that it is UPDATE.
				parser.nextTag();

				parser.require(XmlPullParser.START_TAG, NAMESPACE, "UPDATE");
				// The loop stops at UPDATE's END_TAG, and the return inside it means only the
				// first MODULE is read.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String name = parser.getName();
					if (name.equals("MODULE")) {
						return readModule(parser);
					} else {
						skip(parser);
					}
				}

			} catch (XmlPullParserException | IOException e) {
				// Malformed XML, a wrong root and read errors are logged here and fall through to
				// the ParseException below, as does an UPDATE with no MODULE.
				Log.e("UpdateInfoParser", e.getMessage());
			}
		}

		// The offset is 0 because no error position is tracked.
		throw new ParseException("Can't parse module information", 0);
	}

	private static FileEntry readFileEntry(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		FileEntry.Builder builder = new FileEntry.Builder();

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "FILE");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (parser.getName()) {
				case "NAME":
					// These elements carry their data in a value attribute, and nextTag moves to
					// their END_TAG, so they must have no text content or nextTag throws.
					builder.setName(parser.getAttributeValue(null, "value"));
					parser.nextTag();
					break;
				case "FILEMD5":
					builder.setFileMd5(parser.getAttributeValue(null, "value"));
					parser.nextTag();
					break;
				case "FILESIZE":
					// A missing or non-numeric value makes Long.parseLong throw
					// NumberFormatException, which is not turned into a ParseException.
					builder.setFileSize(Long.parseLong(
							parser.getAttributeValue(null, "value")));
					parser.nextTag();
					break;
				case "ZIPMD5":
					builder.setZipMd5(parser.getAttributeValue(null, "value"));
					parser.nextTag();
					break;
				case "ZIPSIZE":
					builder.setZipSize(Long.parseLong(
							parser.getAttributeValue(null, "value")));
					parser.nextTag();
					break;
				// These three elements hold their data as text content, not as an attribute.
				case "VdfVersion":
					builder.setVdfVersion(readText(parser));
					break;
				case "VdfDate":
					builder.setVdfDate(readText(parser));
					break;
				case "ReqMinEngine":
					builder.setReqMinEngine(readText(parser));
					break;
				default:
					skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, NAMESPACE, "FILE");
		return builder.build();
	}

	private static ModuleEntry readModule(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "MODULE");

		Map<String, FileEntry> files = new HashMap<>();
		String name = parser.getAttributeValue(null, "NAME");
		String vdfDate = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elementName = parser.getName();

			if (elementName.equals("VdfDate")) {
				vdfDate = parser.getAttributeValue(null, "value");
				parser.nextTag();
			} else if (elementName.equals("FILE")) {
				FileEntry file = readFileEntry(parser);
				// Entries are keyed by file name, so a later FILE with the same name replaces an
				// earlier one.
				files.put(file.name, file);
			} else {
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, NAMESPACE, "MODULE");
		return new ModuleEntry(name, vdfDate, files);
	}

	private static String readText(XmlPullParser parser) throws
			IOException, XmlPullParserException {
		String result = "";
		// For an empty element next() returns END_TAG right away, so the result stays "" and the
		// parser is already where the caller expects.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText().trim();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Counts depth to consume a whole subtree. For <A><B/></A> starting on A, the depth goes 1,
	 * then 2, then 1, then 0, which leaves the parser on A's END_TAG.
	 */
	private static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	public static ModuleEntry verifyAndParseFile(File file)
			throws IOException, ParseException {
		if (!file.exists()) {
			return new ModuleEntry("", "", new HashMap<>());
		}
		try {
			// A false result throws FailedValidationException. An UnsatisfiedLinkError from this
			// call is rethrown as ExceptionInInitializerError.
			if (!SecurityCheck.checkIntegrity(file.getAbsolutePath())) {
				throw new FailedValidationException(
						"Validation failed for info file "
								+ file.getAbsolutePath());
			}
		} catch (UnsatisfiedLinkError e) {
			throw new ExceptionInInitializerError(
					"Mavapi was not initialized successfully");
		}
		try (BufferedSource source = Okio.buffer(Okio.source(file))) {
			return parse(source.readUtf8());
		}
	}

}
