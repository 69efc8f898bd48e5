/*
 * Checks that writing a document through XMLOutputter with EntityXMLOutputterProcessor, then
 * building a DOM with EntityDOMOutputProcessor, gives back the original CDATA text. It does this
 * with both the pretty and the raw format.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

public class EntityOutputProcessorsTest {

	@Test
	public void xmlOutputIndentsAttributesAndCDATAAndDOMOutputUndoesIt() throws Exception {
		// A fixed newline separator makes the output match the "\n" in the expected strings on
		// every platform.
		Format format = Format.getPrettyFormat().setLineSeparator(LineSeparator.NL);
		Element root = new Element("root").setAttribute("a", "1").setAttribute("b", "2");
		root.addContent(new Element("code").addContent(new CDATA("x = 1;\n  y = 2;")));

		String xml = new XMLOutputter(format, new EntityXMLOutputterProcessor()).outputString(new Document(root));
		// Each attribute goes on its own line after one space, and the CDATA markers and every
		// content line take the element's indent, so "  y" becomes "    y".
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root\n a=\"1\"\n b=\"2\">\n  <code>\n  <![CDATA[\n"
				+ "  x = 1;\n    y = 2;\n  ]]>\n  </code>\n</root>\n", xml);

		Document read = new SAXBuilder().build(new StringReader(xml));
		// The DOM step gets the same format as the writer and is expected to strip the added line
		// breaks and indent.
		org.w3c.dom.Document dom = new DOMOutputter(null, format, new EntityDOMOutputProcessor()).output(read);
		assertEquals("x = 1;\n  y = 2;", dom.getElementsByTagName("code").item(0).getFirstChild().getNodeValue());
	}

	@Test
	public void formatsWithoutIndentWriteAttributesAndCDATAPlainly() throws Exception {
		Format raw = Format.getRawFormat().setLineSeparator(LineSeparator.NL);
		Element root = new Element("root").setAttribute("a", "1");
		root.addContent(new CDATA("x\ny"));
		Document document = new Document(root);

		String xml = new XMLOutputter(raw, new EntityXMLOutputterProcessor()).outputString(document);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root\n a=\"1\">\n<![CDATA[\nx\ny\n]]>\n</root>\n", xml);
		org.w3c.dom.Document dom = new DOMOutputter(null, raw, new EntityDOMOutputProcessor()).output(document);
		assertEquals("x\ny", dom.getDocumentElement().getFirstChild().getNodeValue());
	}
}
