package se.obmevo.xmp;

import java.lang.reflect.InvocationTargetException;

/**
 * Gives the model of a named XMP property (such as "dc:title") and the namespace URIs of XMP prefixes.
 */
public interface IXMPManager
{
   /**
    * The model that reads the named XMP property, or null for an unknown name.
    */
   IXMPModel getXMP( String strName ) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
         NoSuchMethodException, InvocationTargetException;

   /** The namespace URI of an XMP prefix (e.g. "dc" gives "http://purl.org/dc/elements/1.1/"), or null. */
   String getNamespaceURIForPrefix( String strPrefix );
}
