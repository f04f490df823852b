/*
 * Represents an escaped macro character, a "%" followed by a stored string, that renders as the
 * stored string alone. toString writes "%" plus the string, and deserializeValue feeds the element
 * text back through the macro parser and takes the string from the first parsed macro, so the two
 * form a round trip. copy builds a new instance carrying the same string.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;

/**
 * %%
 */
public class MacroEscapedChar extends ACorbitMacro {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The escaped text; it stays null until setChar is called.
	 */
	private String		mstr;
	
	public MacroEscapedChar(){
		super();
	}
	
	@Override
	public ACorbitMacro copy(){
		return
				new MacroEscapedChar()
				.setChar(
						getChar()
						);
	}
	
	@Override
	public void deserializeValue(Element elXML) {
		try{
			// The XPath "." returns the element's text, which is parsed as macro text and expected
			// to yield this type as its first macro.
			MacroContainer mc = CorbitMacroUtil.parseMacroText( (String)LUtil.getXPathResult(elXML, "." , null, XPathConstants.STRING) );
			setChar( ((MacroEscapedChar)mc.macros().get(0)).getChar() );
		} catch(XPathExpressionException | IllegalArgumentException | ParseException e){
			// Failures are only logged and the stored string is left unchanged. If the element
			// cannot be formatted for the log, the error is logged without its XML.
			if( LUtil.isLogging(Level.SEVERE) ){
				try {
					LUtil.log(
							Level.SEVERE,
							"Could not deserialize macro <br />" +LUtil.string2safeXMLLog(LUtil.formatXML(elXML)),
							e
							);
				} catch (TransformerException e1) {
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
	 * Returns null because this macro has no name; it is written and parsed as the "%" prefix plus
	 * the character.
	 */
	@Override
	public String getMacroName() {
		return null;
	}
	
	/**
	 * get escaped char
	 * @return escaped char
	 */
	public String getChar(){
		return mstr;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		mr.addPart( AMacroResult.createStringToken(getChar()) );
	}
	
	/**
	 * sets escaped char
	 * @param str escaped char
	 */
	public MacroEscapedChar setChar(String str){
		// Returns this so calls can chain, as copy relies on.
		mstr = str;
		return this;
	}
	
	@Override
	public String toString(){
		return "%" +getChar();
	}
	
}
