package co.talravio.DataVaultPasswordManager;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;

/**
 * Pull parser over a Reader, handed on to Android's XmlPullParser. Event types: 2 = start tag,
 * 3 = end tag.
 */
public class XReader {
	private XmlPullParser _parser;

	public XReader(Reader reader) throws Exception {
		_parser = Xml.newPullParser();
		_parser.setInput(reader);
	}

	int nextTag() throws Exception {
		return _parser.nextTag();
	}

	void require(int type, String name) throws Exception {
		_parser.require(type, null, name);
	}

	String getAttributeValue(String name) {
		return _parser.getAttributeValue(null, name);
	}

	String nextText() throws Exception {
		return _parser.nextText();
	}

	String getName() {
		return _parser.getName();
	}
}
