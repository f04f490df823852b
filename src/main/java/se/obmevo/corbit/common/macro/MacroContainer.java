package se.obmevo.corbit.common.macro;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.bucket.BucketUtil;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * This is the container that holds a list of macro parts
 */
public class MacroContainer implements IBucketItem, AutoCloseable {
  /** Synchronization identifier <code>serialVersionUID</code> */
  private static final long serialVersionUID = 1L;
  /**
   * Adds a part to the container
   * @param part Part to add, ignored if <code>null</code>
   * @return Return the updated container instance
   */
  public MacroContainer addPart(AMacro part) {
    if (part != null) {
      // Parts keep insertion order, and the same part may be added more than once.
      getParts().add(part);
    }
    return (this);
  }
  /**
   * Adds the given list of macro container classes to this token container
   * @param lst List to use
   * @return Return the updated container instance
   */
  public MacroContainer addParts(Collection<AMacro> lst) {
    // A null collection is ignored, and null elements are skipped by addPart.
    if (lst != null) {
      for (AMacro token : lst) {
        addPart(token);
      }
      return this;
    } else {
      return this;
    }
  }
  /**
   * @see java.lang.AutoCloseable#close()
   */
  @Override
  public void close() throws Exception { //NOSONAR
    try {
      for (AMacro macro : getParts()) {
        try {
          // Each part is closed on its own, so one failing close does not stop the rest.
          macro.close();
        } catch (Exception e) {//NOSONAR
          // Do nothing because an exception can stop clearing all macro contents
        }
      }
    } finally {
      // The list is cleared even if iteration throws, leaving the container empty after close.
      getParts().clear();
    }
  }
  /**
   * @see se.obmevo.bucket.IBucketItem#copy()
   */
  @Override
  public MacroContainer copy() {
    // The copy gets its own UID, and each part is copied through its own copy method.
    MacroContainer macroContainer = new MacroContainer();
    for (AMacro macro : getParts()) {
      macroContainer.addPart(macro.copy());
    }
    return (macroContainer);
  }
  /**
   * Deserialize to the class instance the given XML data
   * @param elXML Element to deserialize
   */
  public void deserializeValue(Element elXML) {
    NodeList lstValue = null;
    //
    // Get the UID if set
    try {
      // The UID is optional; on a lookup error the current value is kept.
      mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
    } catch (XPathExpressionException | IllegalArgumentException e) {
      // Problem is ignored, because the UID is optional
    }
    //
    // Parse the token list items
    try {
      // If the lookup fails, the error is logged and the container is loaded with no items.
      lstValue = (NodeList) LUtil.getXPathResult(elXML, "./macroContainerListItem", null, XPathConstants.NODESET);
    } catch (XPathExpressionException | IllegalArgumentException e) {
      if (LUtil.isLogging(Level.SEVERE)) {
        try {
          LUtil.log(Level.SEVERE,
                      "Could not deserialize macro container" //$NON-NLS-1$
                      + "<br />" //$NON-NLS-1$
                      + LUtil.string2safeXMLLog(LUtil.formatXML(elXML)), e);
        } catch (TransformerException e1) {
          LUtil.log(Level.SEVERE, "Could not deserialize macro container", e);
        }
      }
    }
    //
    // Handle the values
    int iM = (lstValue == null ? 0 : lstValue.getLength());
    for (int i = 0; i < iM; i++) {
      try {
        // Only the first child element of each list item is parsed; an item that fails is logged
        // and skipped while the others still load.
        addPart((AMacro) BucketUtil.parse((Element) LUtil.getXPathResult((Element) lstValue.item(i), "./*[1]", null, XPathConstants.NODE)));
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | XPathExpressionException | IllegalArgumentException e) {
        if (LUtil.isLogging(Level.SEVERE)) {
          try {
            LUtil.log(Level.SEVERE,
                        "Could not deserialize macro container list item" //$NON-NLS-1$
                        + "<br />" //$NON-NLS-1$
                        + LUtil.string2safeXMLLog(LUtil.formatXML(elXML)), e);
          } catch (TransformerException e1) {
            LUtil.log(Level.SEVERE, "Could not deserialize macro container list item", e);
          }
        }
      }
    }
  }
  /**
   * @see se.obmevo.bucket.IBucketItem#getBucketUID()
   */
  @Override
  public String getBucketUID() {
    if (mstrUID == null) {
      mstrUID = UUID.randomUUID().toString();
    }
    return (mstrUID);    
  }
  /**
   * Returns the list of macro parts
   * @return Returns the list of macro parts, never <code>null</code>
   */
  public List<AMacro> getParts() {
    if (mlstPart == null) {
      mlstPart = new ArrayList<AMacro>();
    }
    return mlstPart;
  }
  /**
   * Return a list with all macros stored in the container that can be than modified
   * @return Returns the list of macros, never <code>null</code>
   */
  public List<AMacro> macros() {
    // The list is a shallow copy, so changing it leaves the container untouched while the macro
    // objects stay shared.
    List<AMacro> lst = new ArrayList<AMacro>(getParts());
    return (lst);
  }
  /**
   * Renders the container without logging. For debugging and service information use
   * {@link #render(HandlingModel, boolean)} with logging enabled
   * @return Returns the rendering result, never <code>null</code>
   * @throws ParseException In case of a macro parsing problem
   */
  public MacroResultContainer render() throws ParseException {
    return (render(null, false));
  }
  /**
   * Renders the container
   * @param handler Handler used for logging, may be <code>null</code> if <code>fLog</code> is <code>false</code>
   * @param fLog Flag if the rendering steps should be logged through the handler
   * @return Returns the rendering result, never <code>null</code>
   * @throws ParseException In case of a macro parsing problem
   */
  public MacroResultContainer render(HandlingModel handler, boolean fLog) throws ParseException {
    MacroResultContainer mr = new MacroResultContainer();
    MacroResultContainer mrTmp = null; 
    StringBuffer str = null;
    if (fLog) {
      // handler must be non-null whenever fLog is true.
      handler.log(Level.FINER, "Render macro with #" //$NON-NLS-1$
                              + getParts().size() + " parts"); //$NON-NLS-1$
    }
    for (AMacro macro : getParts()) {
      try {
        // Each part renders independently; a failing part is logged and skipped, and the result
        // keeps the successful parts in order.
        mrTmp = macro.renderMacro();
        if (fLog) {
          str = new StringBuffer(mrTmp.toStringClassInfo());
          handler.log(Level.FINER
                       , LogUtil.wrapCollapsible("Render macro " + macro.toString(), str.toString()) //$NON-NLS-1$
                         );
        }
        mr.addParts(mrTmp.results());
      } catch (Exception e) {
        // Without a handler, render failures are dropped silently.
        if (handler != null) {
          handler.log(Level.SEVERE, "Could not render macro part " + macro.toString(), e); //$NON-NLS-1$
        }
      }
    }
    return (mr);
  }
  /**
   * @see se.obmevo.bucket.IBucketItem#serializeValue
   */
  public Element serializeValue() throws IOException {
    Document doc = LUtil.getEmptyDocument("macroContainer");  //NOSONAR
    Element elListItem = null;
    Element elTmp = null;
    //
    // Create the document's root's
    doc.getDocumentElement().setAttribute("uid", getBucketUID());
    for (AMacro macro : getParts()) {
      elTmp = BucketUtil.getElement(macro);
      // Macros that produce no element are left out, so deserializing yields fewer parts.
      if (elTmp != null) {
        elListItem = doc.createElement("macroContainerListItem");  //NOSONAR
        doc.getDocumentElement().appendChild(elListItem);
        // The element belongs to another document, so it must be adopted before it can be
        // appended.
        elListItem.appendChild(doc.adoptNode(elTmp));
      }
    }
    elListItem = null;
    elTmp = null;
    //
    // Must return the token container subnode otherwise this is not added to the overall document XML
    return (doc.getDocumentElement());
  }
  /**
   * Creates an HTML based text information from the result
   * @return Returns the debug output, never <code>null</code>
   */
  public String toHTMLLog() {
    StringBuffer str = new StringBuffer("<ul>");
    for (AMacro macro : getParts()) {
      str.append("<li>").append(macro.toString()); //$NON-NLS-1$
      str.append("<br />Macro: ").append(macro.getMacroName()); //$NON-NLS-1$
      int iPM = macro.getParameterSize();
      for (int iP = 0; iP < iPM; iP++) {
        // Parameters are numbered from 1 in the log output.
        str.append("<br />Parameter ").append(iP + 1).append(": ").append(macro.getParameter(iP).toHTMLLog());  //NOSONAR
      }
      str.append("</li>");
    }
    str.append("</ul>");
    return (str.toString());
  }
  /**
   * Converts the macro container and its token entries to the original string
   * @return Returns the macro as a string, never <code>null</code>
   */
  public String toOriginalString() {
    return (toOriginalString(true));
  }
  /**
   * Converts the parts of the container into its string definition
   * @param fCommaBetweenParts Flag that defines if a comma should be set between parts or not
   * @return Returns the macro as a string, never <code>null</code>
   */
  public String toOriginalString(boolean fCommaBetweenParts) {
    StringBuffer str = new StringBuffer();
    for (AMacro macro : getParts()) {
      // The buffer length decides the comma, so no comma follows a first part whose string is
      // empty.
      if (fCommaBetweenParts && str.length() > 0) {
        str.append(",");
      }
      str.append(macro.toString());
    }
    return (str.toString());
  }
  //
  // Class variables
  
  /** Unique identifier for the data container class */
  private String mstrUID;
  /** List of macro parts that are hold by the container */
  private List<AMacro> mlstPart;
}
