package com.brilabex.common.utils;

import org.jdom2.CDATA;
import org.jdom2.output.support.AbstractDOMOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;

public final class EntityDOMOutputProcessor extends AbstractDOMOutputProcessor {

	/* (non-Javadoc)
	 * @see org.jdom2.output.support.AbstractDOMOutputProcessor#printCDATA(org.jdom2.output.support.FormatStack, org.w3c.dom.Document, org.jdom2.CDATA)
	 */
	@Override
	protected CDATASection printCDATA(final FormatStack fstack,
			final Document basedoc, final CDATA cdata) {
		String text = cdata.getText();
		String levelIndent = fstack.getLevelIndent();
		// replaceFirst and replaceAll read the indent and line separator as regex patterns, not
		// literal text. With no indent configured there is no indentation to strip.
		String currentIndentation = fstack.getIndent() == null ? "" : levelIndent.replaceFirst(
				fstack.getIndent(), "");
		String lineBreakWithIndent = fstack.getLineSeparator()+currentIndentation;
		// Strips one level's indentation after each line break, so CDATA text keeps only its
		// relative indentation.
		text = text.replaceAll(lineBreakWithIndent, fstack.getLineSeparator());
		return basedoc.createCDATASection(text);
	}
}
