/*
 * Holds a literal text segment that renders unchanged, with no parameters and a null macro name.
 * copy builds a new instance carrying the same text, and toString returns the text itself.
 * deserializeValue reads the element's string value, runs it through the macro parser and keeps
 * the text of the first parsed macro. A failure there is only logged, which leaves the current
 * text in place.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

/**
 * Renders what was passed on on the render text.
 *
 */
public class MacroText extends ACorbitMacro {
private static final long serialVersionUID = 1L;
	/**
	 * The literal text, which stays null until setText is called.
	 */
	private String mstr;
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#copy()
	 */
	@Override
	public ACorbitMacro copy() {
		// The String is immutable, so sharing the same reference between copies is enough.
		return new MacroText().setText(this.getText());
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#deserializeValue(org.w3c.dom.Element)
	 */
	@Override
	public void deserializeValue(Element elXML) {
		try {
			// The XPath "." read as STRING yields the element's full text content.
			MacroContainer mc = CorbitMacroUtil.parseMacroText(
				(String)LUtil.getXPathResult(elXML, ".", null, XPathConstants.STRING)
			);
			// The cast expects the parsed text to start with a MacroText, so the element should
			// hold plain text rather than macro calls.
			this.setText(
				((MacroText)mc.macros().get(0)).getText()
			);
		} catch (XPathExpressionException | IllegalArgumentException | ParseException e) {
			// Logging is done only when SEVERE is enabled. The formatted XML is escaped for the
			// log, and if formatting itself fails, the message is logged without the XML but still
			// with the original exception.
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(
						Level.SEVERE,
						"Could not deserialize macro <br />" + LUtil.string2safeXMLLog(
							LUtil.formatXML(elXML)
						),
						e
					);
					
				} catch (TransformerException ex) {
					LUtil.log(
						Level.SEVERE,
						"Could not deserialize macro",
						e
					);
				}
			}
		}
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		// There is no macro name for literal text, so this returns null.
		return null;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return mstr;
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) {
		// The text is added as is, with no parameter rendering; a null text is passed straight to
		// MacroResultString.
		mr.addPart(new MacroResultString(this.getText()));
	}

	/**
	 * @param strValue the text to render
	 * @return class for chaining, never <code>null</code>
	 */
	public MacroText setText(String strValue) {
		this.mstr = strValue;

		return this;
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#toString()
	 */
	@Override
	public String toString() {
		// Printing the macro yields its raw text, which is null if none was set.
		return this.getText();
	}

} /* End of class */
