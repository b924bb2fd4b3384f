// Stands in for the app's backend (the real backend can't be had here): small XML helpers for the
// stand-in server (request parsing with javax.xml DOM, escaping and writing replies).
package sehserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

final class Xml {

	private Xml() {
	}

	static Element parseFile(Path file) throws Exception {
		return parse(Files.readAllBytes(file));
	}

	/** Parses a request body that may hold several root elements (95) and returns the top-level elements. */
	static List<Element> fragments(String text) throws Exception {
		text = text.replaceAll("<\\?xml[^>]*\\?>", "");
		return children(parse(("<r>" + text + "</r>").getBytes(StandardCharsets.UTF_8)), null);
	}

	private static Element parse(byte[] data) throws Exception {
		DocumentBuilder db = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
		db.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) { }
			public void error(SAXParseException e) throws SAXParseException { throw e; }
			public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
		});
		return db.parse(new ByteArrayInputStream(data)).getDocumentElement();
	}

	/** Direct child elements, all of them when name is null. */
	static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) out.add((Element) n);
		return out;
	}

	static int ai(Element e, String name, int def) {
		String v = e == null ? "" : e.getAttribute(name).trim();
		if (v.isEmpty()) return def;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	static String esc(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A leaf element: el("item", "id", 5, "name", "x") gives <item id="5" name="x"/>. */
	static String el(String name, Object... kv) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
		return sb.append("/>").toString();
	}

	static String toXml(Element e) {
		StringBuilder sb = new StringBuilder("<").append(e.getNodeName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
		String inner = inner(e);
		return inner.isEmpty() ? sb.append("/>").toString() : sb.append('>').append(inner).append("</").append(e.getNodeName()).append('>').toString();
	}

	static String inner(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Element c : children(e, null)) sb.append(toXml(c));
		return sb.toString();
	}
}
