/*
 * Resolves XPath namespace prefixes from a private copy of a prefix-to-URI map, with the reserved
 * xml and xmlns bindings added after the caller's entries. getNamespaceURI looks a prefix up
 * directly. getPrefixes scans every entry for a matching URI, and getPrefix takes the first of
 * those. The map is filled only in the constructor, so lookups never see later changes to the
 * caller's map.
 */
package se.obmevo.xml.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A NamespaceContext backed by a map of prefix to namespace URI, for resolving the prefixes of an
 * XPath expression. The fixed "xml" and "xmlns" prefixes are always bound.
 */
public class NamespaceContextMap implements NamespaceContext
{
   private final Map<String, String> mmapPrefixToUri;

   /**
    * @param mapPrefixToUri Prefix to namespace URI; the map is copied.
    */
   public NamespaceContextMap( Map<String, String> mapPrefixToUri )
   {
      mmapPrefixToUri = new HashMap<String, String>();
      if ( mapPrefixToUri != null )
      {
         mmapPrefixToUri.putAll( mapPrefixToUri );
      }
      // These are put after putAll, so a caller's own entry for xml or xmlns is overwritten by the
      // fixed binding.
      mmapPrefixToUri.put( XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI );
      mmapPrefixToUri.put( XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI );
   }

   @Override
   public String getNamespaceURI( String strPrefix )
   {
      if ( strPrefix == null )
      {
         throw new IllegalArgumentException( "prefix is null" );
      }
      String strUri = mmapPrefixToUri.get( strPrefix );
      // An unbound prefix gives the empty NULL_NS_URI rather than null, as the NamespaceContext
      // contract asks.
      return strUri == null ? XMLConstants.NULL_NS_URI : strUri;
   }

   @Override
   public String getPrefix( String strNamespaceURI )
   {
      Iterator<String> it = getPrefixes( strNamespaceURI );
      // When several prefixes share a URI, HashMap iteration order decides which one comes first.
      return it.hasNext() ? it.next() : null;
   }

   @Override
   public Iterator<String> getPrefixes( String strNamespaceURI )
   {
      if ( strNamespaceURI == null )
      {
         throw new IllegalArgumentException( "namespace URI is null" );
      }
      List<String> lst = new ArrayList<String>();
      for ( Map.Entry<String, String> entry : mmapPrefixToUri.entrySet() )
      {
         if ( strNamespaceURI.equals( entry.getValue() ) )
         {
            lst.add( entry.getKey() );
         }
      }
      return Collections.unmodifiableList( lst ).iterator();
   }
}
