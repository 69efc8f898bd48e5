/*
 * Builds namespace-aware DOM parsers and documents, and turns a document into text without the XML
 * declaration.
 */
package com.brilabex.common.utils;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class XMLUtilities {

	private XMLUtilities() {
	}

	public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes parsing split prefixed element and attribute names into a
		// namespace and a local name.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * An empty document with a root element, so callers can set attributes on it.
	 */
	public static Document createDocument() throws ParserConfigurationException {
		Document doc = createDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("root"));
		return doc;
	}

	public static String outputXMLDoc(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Output starts straight at the root element, with no leading <?xml ...?> line; an
		// unchanged createDocument() result comes out as <root/>.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		// The default transformer copies the DOM tree unchanged into the StringWriter.
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
