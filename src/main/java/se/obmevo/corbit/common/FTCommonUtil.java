/*
 * Gathers helpers shared by the workflow components that cannot be instantiated. parseSourceList
 * reads the source-list XML into its root element, selects every sourceItem element with XPath and
 * collects their texts in document order.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.util.StringUtil;

/**
 * Common helpers of the workflow components.
 */
public class FTCommonUtil
{
   private FTCommonUtil()
   {
   }

   /**
    * Read a source list as written by {@link se.obmevo.corbit.common.util.FTUtil#formatSourceList(List)}:
    * <code>&lt;sourceList&gt;&lt;sourceItem&gt;&lt;![CDATA[path]]&gt;&lt;/sourceItem&gt;...&lt;/sourceList&gt;</code>.
    *
    * @param strXML The source list XML.
    * @return The text of each source item, in order.
    * @throws XPathExpressionException If the list cannot be searched.
    * @throws IOException If the XML cannot be read.
    */
   public static List<String> parseSourceList( String strXML ) throws XPathExpressionException, IOException
   {
      List<String> lstResult = new ArrayList<>();
      Element elRoot = StringUtil.getXMLRootElement( strXML );
      // The "//sourceItem" expression matches sourceItem elements at any depth below the root, not
      // only direct children of sourceList. A list without items gives an empty NodeList and so an
      // empty result list.
      NodeList lstNodes = (NodeList) StringUtil.getXPathResult( elRoot, "//sourceItem", null, XPathConstants.NODESET );
      int iM = lstNodes.getLength();
      for ( int i = 0; i < iM; i++ )
      {
         // getTextContent returns the text inside the CDATA section, so a path holding characters
         // such as & or < comes back as written.
         lstResult.add( lstNodes.item( i ).getTextContent() );
      }
      return lstResult;
   }
}
