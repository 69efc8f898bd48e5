/*
 * Writes JDOM content as XML text with a custom layout: CDATA blocks go on their own lines, and
 * each attribute starts on its own line. printContent passes every walker item to a printer for
 * its type. Both CDATA nodes and walker-compacted CDATA text go through textCDATA, so they share
 * one layout. textCDATA and printAttribute both take their indentation from the FormatStack's
 * current level.
 */
package com.brilabex.common.utils;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.DocType;
import org.jdom2.Element;
import org.jdom2.EntityRef;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;
import org.jdom2.util.NamespaceStack;

public class EntityXMLOutputterProcessor extends AbstractXMLOutputProcessor {
	@Override
	protected void printContent(final Writer out, final FormatStack fstack, final NamespaceStack nstack,
            final Walker walker) throws IOException {
        while (walker.hasNext()) {
            Content content = walker.next();
            // A null item means the walker merged adjacent text into one string. isCDATA tells
            // whether that text came from CDATA, which selects CDATA framing instead of raw text.
            if (content == null) {
                final String text = walker.text();
                if (walker.isCDATA()) {
                    textCDATA(out, fstack, text);
                } else {
                    textRaw(out, text);
                }
                continue;
            }
            switch (content.getCType()) {
            case Comment:
                printComment(out, fstack, (Comment)content);
                break;
            case DocType:
                printDocType(out, fstack, (DocType)content);
                break;
            case Element:
                printElement(out, fstack, nstack, (Element)content);
                break;
            case ProcessingInstruction:
                printProcessingInstruction(out, fstack, (ProcessingInstruction)content);
                break;
            case Text:
                printText(out, fstack, (Text)content);
                break;
            case CDATA:
                printCDATA(out, fstack, (CDATA)content);
                break;
            case EntityRef:
                printEntityRef(out, fstack, (EntityRef)content);
                break;
            // Any other content type writes nothing.
            default:
                break;
            }
        }
	}
	
	@Override
	protected void printCDATA(Writer out, FormatStack fstack, CDATA cdata) throws IOException {
		textCDATA(out, fstack, cdata.getText());
	}

	/**
	 * Writes the text framed by line breaks, one level shallower than the current level, by
	 * removing the first match of the indent unit (read as a regex) from the level indent. Every
	 * line separator inside the text is followed by that indent. For example, with indent "  ",
	 * level indent "    " and text "a\nb", the body lines become "  a" and "  b". The output also
	 * ends with a break and that indent.
	 */
	private void textCDATA(final Writer out, final FormatStack fstack,
	        final String text) throws IOException {
		String indent = "";
		if(fstack.getIndent() != null){
			final String levelIndent = fstack.getLevelIndent();
			indent = levelIndent.replaceFirst(fstack.getIndent(),"");
		}
		
		out.append(fstack.getLineSeparator());
		out.append(indent);
		out.append("<![CDATA[");
		out.append(fstack.getLineSeparator());
		out.append(indent);
		String str = text.replaceAll(fstack.getLineSeparator(), fstack.getLineSeparator() + indent);
		out.append(str);
		out.append(fstack.getLineSeparator());
		out.append(indent);
		out.append("]]>");
		out.append(fstack.getLineSeparator());
		out.append(indent);
	}
	
	@Override
	protected void printAttribute(final Writer out, final FormatStack fstack, final Attribute attribute)
	        throws IOException{
		// Every attribute starts on its own line; the indent is written only when the attribute
		// will actually be printed and an indent is configured.
		out.append(fstack.getLineSeparator());
		
		if(fstack.getLevelIndent() != null && (attribute.isSpecified() || !fstack.isSpecifiedAttributesOnly())) {
			out.append(fstack.getLevelIndent());
		}
		
		super.printAttribute(out, fstack, attribute);
	}
}
